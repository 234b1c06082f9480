/*
 * Builds an in-memory Lucene index with one document per stored build. Each document holds an
 * untokenized buildId field plus one analyzed, stored text field per build property. The
 * constructor fills the index from BuildSerializer storage. addBuild later inserts or replaces a
 * single build's document, and does so by first looking up the existing document through getDoc.
 * Every query method opens a new reader, runs a Collector over matching documents, and returns
 * stored field values as strings. A reader opened after a writer closes sees that writer's
 * changes.
 */
package net.veltano.neo.buildhub.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.veltano.neo.buildhub.core.model.Build;
import net.veltano.neo.buildhub.neo.document.BuildSerializer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

public class Lucene {
    private static final Version luceneVersion = Version.LUCENE_4_10_4;
    /**
     * A RAMDirectory holds the index only in memory, so each new instance rebuilds it from
     * storage.
     */
    private final Directory luceneDirectory = new RAMDirectory();
    private final Analyzer standardAnalyzer = new StandardAnalyzer(luceneVersion);

    public Lucene() throws IOException {
        createLuceneDirectory();
    }

    private void createLuceneDirectory() throws IOException {
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(luceneVersion, standardAnalyzer);
        // CREATE starts from an empty index, so the directory ends up with exactly one document
        // per UUID that storage reports.
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        try (IndexWriter writer = new IndexWriter(luceneDirectory, indexWriterConfig)) {
            for(UUID buildId : BuildSerializer.getUuids()) {
                addExistingBuildToLuceneDirectory(writer, buildId);
            }
        }
    }

    private void addBuildToLuceneDirectory(IndexWriter writer, Build build) throws IOException {
        UUID buildId = build.getId();
        Document doc = null;
        // Lookup failures count as no existing document. A found document keeps its fields, has
        // the buildId and the given properties replaced, and takes the place of the old one in the
        // index.
        try { doc = getDoc(buildId); } catch (Exception e) {  }
        if(doc == null) {
            doc = new Document();
        }
        // The old buildId field is removed before adding the new one so the document never carries
        // two ids. Property fields are replaced the same way below.
        doc.removeFields("buildId");
        doc.add(new StringField("buildId", buildId.toString(), Field.Store.YES));
        for(Map.Entry<String, String> entry : build.getPropertyMap().entrySet()) {
            doc.removeFields(entry.getKey());
            doc.add(new TextField(entry.getKey(), entry.getValue(), Field.Store.YES));
        }
        // updateDocument deletes every document whose buildId term matches and then adds this one.
        // Because StringField is not tokenized, the term is the exact UUID string.
        writer.updateDocument(new Term("buildId", buildId.toString()), doc);
    }

    /**
     * No lookup or replacement happens here. The index is being created fresh, so a plain add
     * cannot duplicate a document.
     */
    private void addExistingBuildToLuceneDirectory(IndexWriter writer, UUID buildId) throws IOException {
        Document doc = new Document();
        doc.add(new StringField("buildId", buildId.toString(), Field.Store.YES));
        Build build = BuildSerializer.read(buildId);
        for(Map.Entry<String, String> entry : build.getPropertyMap().entrySet()) {
            doc.add(new TextField(entry.getKey(), entry.getValue(), Field.Store.YES));
        }
        writer.addDocument(doc);
    }

    public List<String> getBuildIds() throws IOException {
        IndexReader reader = DirectoryReader.open(luceneDirectory);
        IndexSearcher searcher = new IndexSearcher(reader);

        Query everyDoc = new MatchAllDocsQuery();
        // maxDoc is only an initial capacity, taken from the number of document slots in the
        // index.
        final List<String> buildIds = new ArrayList<>(reader.maxDoc());

        searcher.search(everyDoc, new Collector() {
            private int docBase;
            @Override public void setScorer(Scorer scorer) throws IOException { }
            // Lucene searches each segment separately. docBase is that segment's offset within the
            // whole reader.
            @Override public void setNextReader(AtomicReaderContext context) throws IOException { docBase = context.docBase; }
            // Returning false makes Lucene deliver document ids in increasing order within each
            // segment.
            @Override public boolean acceptsDocsOutOfOrder() { return false; }
            @Override public void collect(int docID) throws IOException {
                // Adding docBase turns the segment-local id into the reader-wide id that
                // reader.document expects. For example, docID 3 in a segment whose docBase is 100
                // is document 103.
                buildIds.add(reader.document(docBase + docID).get("buildId"));
            }
        });

        return buildIds;
    }

    public Map<String, String> getBuild(UUID buildId) throws IOException {
        IndexReader reader = DirectoryReader.open(luceneDirectory);
        IndexSearcher searcher = new IndexSearcher(reader);

        Query buildIdQuery = new TermQuery(new Term("buildId", buildId.toString()));
        // If no document matches, the map stays empty.
        final Map<String, String> map = new HashMap<>();

        searcher.search(buildIdQuery, new Collector() {
            private int docBase;
            @Override public void setScorer(Scorer scorer) throws IOException { }
            @Override public void setNextReader(AtomicReaderContext context) throws IOException { docBase = context.docBase; }
            @Override public boolean acceptsDocsOutOfOrder() { return false; }
            @Override public void collect(int docID) throws IOException {
                Document doc = reader.document(docBase + docID);
                List<IndexableField> fields = doc.getFields();
                for(IndexableField field : fields){
                    // doc.get returns the first stored value under a name, so a name that appears
                    // more than once keeps only its first value.
                    map.put(field.name(), doc.get(field.name()));
                }
            }
        });

        return map;
    }

    /**
     * The anonymous Collector can only capture final locals, so it writes the match into this
     * mutable holder instead.
     */
    static class DocumentHolder {
        Document doc = null;
    }

    public Document getDoc(UUID buildId) throws IOException {
        final DocumentHolder holder = new DocumentHolder();
        IndexReader reader = DirectoryReader.open(luceneDirectory);
        IndexSearcher searcher = new IndexSearcher(reader);

        Query buildIdQuery = new TermQuery(new Term("buildId", buildId.toString()));

        searcher.search(buildIdQuery, new Collector() {
            private int docBase;
            @Override public void setScorer(Scorer scorer) throws IOException { }
            @Override public void setNextReader(AtomicReaderContext context) throws IOException { docBase = context.docBase; }
            @Override public boolean acceptsDocsOutOfOrder() { return false; }
            @Override public void collect(int docID) throws IOException {
                // If several documents match, the last one collected wins. If none match, getDoc
                // returns null.
                holder.doc = reader.document(docBase + docID);
            }
        });

        return holder.doc;
    }

    public List<Map<String, String>> getBuilds() throws IOException {
        IndexReader reader = DirectoryReader.open(luceneDirectory);
        IndexSearcher searcher = new IndexSearcher(reader);

        Query everyDoc = new MatchAllDocsQuery();
        final List<Map<String, String>> builds = new ArrayList<>(reader.maxDoc());

        searcher.search(everyDoc, new Collector() {
            private int docBase;
            @Override public void setScorer(Scorer scorer) throws IOException { }
            @Override public void setNextReader(AtomicReaderContext context) throws IOException { docBase = context.docBase; }
            @Override public boolean acceptsDocsOutOfOrder() { return false; }
            @Override public void collect(int docID) throws IOException {
                // Each document becomes its own map of field names to their first stored values.
                final Map<String, String> map = new HashMap<>();
                Document doc = reader.document(docBase + docID);
                List<IndexableField> fields = doc.getFields();
                for(IndexableField field : fields){
                    map.put(field.name(), doc.get(field.name()));
                }
                builds.add(map);
            }
        });

        return builds;
    }

    void addBuild(Build build) throws IOException {
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(luceneVersion, standardAnalyzer);
        // CREATE_OR_APPEND keeps the documents already in the index. Closing the writer at the end
        // of the try block commits the update.
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        try (IndexWriter writer = new IndexWriter(luceneDirectory, indexWriterConfig)) {
            addBuildToLuceneDirectory(writer, build);
        }
    }
}
