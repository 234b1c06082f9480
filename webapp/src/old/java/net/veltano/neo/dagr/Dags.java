package net.veltano.neo.dagr;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.veltano.neo.dagr.jgrapht.DagJGraphT;
import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.dagr.model.DagDocumentSerializer;
import net.veltano.neo.geppaequo.document.DocumentHelper;

public class Dags {

	private static DagDocumentSerializer serializer = new DagDocumentSerializer();

	/**
	 * dagkey -> Dag
	 */
	private Map<String, Dag> dags = null;

	/**
	 * dagkey -> DagJGraphT
	 */
	private Map<String, DagJGraphT> dag2s = null;

	/**
	 * username -> list of subscribed dagkey
	 */
	private Multimap<String, String> user2dags = null;
	
	/**
	 * dagkey -> list of username subscribed to the dag
	 */
	private Multimap<String, String> dag2users = null;
	
	private static Dags instance = null;
	public static synchronized Dags getInstance() {
		if (instance==null) {
			instance = new Dags();
		}
		return instance;
	}
	
	private Dags() {}

	public synchronized Collection<Dag> getDAGs() {
		return dags.values();
	}

	public synchronized Set<String> getDAGKeys() {
		return dags.keySet();
	}

	public synchronized Dag getDAG(String dagkey) {
		return dags.get(dagkey);
	}

	public synchronized DagJGraphT getDAG2(String dagkey) {
		return dag2s.get(dagkey);
	}

	public synchronized List<Dag> getUserDAGs(String username) {

		Collection<String> thisUserDags = user2dags.get(username);

		List<Dag> ret = new ArrayList<>( thisUserDags.size() );

		for(String dagkey : thisUserDags) {
			Dag dag = dags.get(dagkey);
			if (dag!=null) ret.add(dag);
		}

		return ret;

	}

	public synchronized List<Map.Entry<String, String>> load() {

		List<Map.Entry<String, String>> exceptions = Lists.newArrayList();

		Multimap<String, String> previousDag2users = dag2users;

		dags = new HashMap<>();
		dag2s = new HashMap<>();

		user2dags = ArrayListMultimap.create(); // dags subscribed by the user
		dag2users = ArrayListMultimap.create(); // users subscribed to a dag

		Path path = Paths.get("/dags");
		List<Path> sources;
		try {
			sources = DocumentHelper.list(path);
		} catch (Exception e) {
			exceptions.add(new AbstractMap.SimpleImmutableEntry<String, String>(path.toString(), e.getMessage()));
			return exceptions;
		}

		for (Path source : sources) {

			try {

				if (!source.getFileName().toString().toLowerCase().endsWith(".json")) continue;

				Dag dag;
				try {
					dag = serializer.read(source);
					if (dag == null)
						continue;
					dag.setSource( source.toString() ); 
				} catch (Exception e) {
					exceptions.add(new AbstractMap.SimpleImmutableEntry<String, String>(source.toString(), e.getMessage()));
					continue;
				}

				String dagkey = source.getFileName().toString();
				dag.setKey(dagkey);
				
				dags.put(dagkey, dag);

				dag2s.put(dagkey, new DagJGraphT(dag));

				// restore subscriptions of the dags still present after reload
				if (previousDag2users != null) {
					Collection<String> users;

					users = previousDag2users.get(dagkey);

					for (String user : users) {
						user2dags.put(user, dagkey);
						dag2users.put(dagkey, user);
					}
				}

			} catch (Exception e) {
				exceptions.add(new AbstractMap.SimpleImmutableEntry<String, String>(source.toString(), e.getMessage()));
				continue;
			}
		}

		return exceptions;

	}

	/**
	 * make sure the given dag is linked with this particular user.
	 * 
	 * @param dagkey unique name/identifier. null rejected
	 * 
	 * @param username name of the user
	 * 
	 * @return true if subscription created, false if no change was made (ie pair already existing)
	 * 
	 * @throws IOException if dagkey is not loaded
	 */
	public synchronized boolean subscribe(String dagkey, String username) throws IOException {
		
		Dag dag = dags.get(dagkey);
		if (dag == null) throw new IOException("["+dagkey+"] not found");
		
		// TODO check if username exists

		Collection<String>   existingDags  = user2dags.get(username);
		Collection<String>   existingUsers = dag2users.get(dagkey);
		
		if (existingDags.contains(dagkey) && existingUsers.contains(username)) {
			return false;
		}

		user2dags.put(username, dagkey);
		dag2users.put(dagkey, username);
		
		return true;
		
	}
	
	/**
	 * make sure the given dag is not linked with this particular user.
	 * 
	 * @param dagkey unique name/identifier. null rejected
	 * 
	 * @param username name of the user
	 * 
	 * @return true if subscription stopped, false if no change was made (ie pair not existing)
	 * 
	 * @throws IOException if dagkey is not loaded
	 */
	public synchronized boolean unsubscribe(String dagkey, String username) throws IOException {
		
		Dag dag = dags.get(dagkey);
		if (dag == null) throw new IOException("["+dagkey+"] not found");
		
		// TODO check if username exists

		Collection<String>   existingDags  = user2dags.get(username);
		Collection<String>   existingUsers = dag2users.get(dagkey);
		
		if (!existingDags.contains(dagkey) && !existingUsers.contains(username)) {
			return false;
		}

		user2dags.remove(username, dagkey);
		dag2users.remove(dagkey, username);
		
		return true;
		
	}
	
	public synchronized Boolean isUserSubscribed(String dagkey, String username) {
		
		Collection<String>   existingUsers = dag2users.get(dagkey);
		
		return existingUsers.contains(username);
		
	}
	
	public static void dumpDag(Path path, Dag dag) throws IOException {
		serializer.write(path, dag);
	}
	
}
