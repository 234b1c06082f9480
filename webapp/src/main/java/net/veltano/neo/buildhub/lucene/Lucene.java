/*
 * Keeps an in-memory Lucene index of builds, with one document per build: a stored buildId indexed
 * as a single term, plus one analyzed text field for each build property. The constructor rebuilds
 * the index from scratch using every UUID that BuildSerializer lists. addBuild later opens a
 * writer in append mode and replaces the document whose buildId term matches. Each read opens a
 * fresh DirectoryReader, so it sees whatever the last closed writer committed, and values come
 * back as string maps keyed by field name.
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
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

public class Lucene {
    /**
     * Held only in memory, so the constructor's rebuild is what fills it.
     */
    private final Directory luceneDirectory = new RAMDirectory();
    /**
     * Shared by every writer config; it tokenizes the TextField property values, while the
     * StringField buildId stays one exact term.
     */
    private final Analyzer  standardAnalyzer = new StandardAnalyzer();

    //
    // INIT
    //
    public Lucene() throws IOException {
        createLuceneDirectory();
    }

    private void createLuceneDirectory()
            throws IOException {
        final IndexWriterConfig indexWriterConfig = new IndexWriterConfig(standardAnalyzer);
        // CREATE discards anything already in the directory, so this pass leaves one document per
        // listed UUID.
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        try (IndexWriter writer = new IndexWriter(luceneDirectory, indexWriterConfig)) {
            for(UUID buildId : BuildSerializer.getUuids()) {
                addExistingBuildToLuceneDirectory(writer, buildId);
            }
        }
    }


    /**
     * Starts from the build's currently indexed document, so fields already indexed but absent
     * from the new property map are kept. Any failure while reading falls back to an empty
     * document. Each key in the map replaces its old field.
     */
    private void addBuildToLuceneDirectory(final IndexWriter writer, final Build build) throws IOException {
        final UUID buildId = build.getId();

        // reuse the already indexed document of this build, if any, and replace it
        Document doc = null;
        try {
            doc = getDoc(buildId);
        } catch (Exception ignored) {
        }

        if (doc==null) {
            doc = new Document();
        }
        // Removing first keeps a single buildId field, since a reused document already carries
        // one.
        doc.removeFields("buildId");
        doc.add(new StringField ("buildId", buildId.toString(), Field.Store.YES));
        for (final Map.Entry<String, String> entry: build.getPropertyMap().entrySet()) {
            doc.removeFields(entry.getKey());
            doc.add(new TextField(entry.getKey(), entry.getValue(), Field.Store.YES));
        }

        // The term matches the StringField exactly, so any document with this ID is deleted before
        // the new one is added rather than kept beside it.
        writer.updateDocument(new Term("buildId", buildId.toString()), doc);
    }

    /**
     * Called only right after the CREATE open mode emptied the index, so a plain addDocument is
     * used instead of an update.
     */
    private void addExistingBuildToLuceneDirectory(final IndexWriter writer, final UUID buildId) throws IOException {
        final Document doc = new Document();
        doc.add(new StringField ("buildId", buildId.toString(), Field.Store.YES));
        final Build build = BuildSerializer.read(buildId);
        for (final Map.Entry<String, String> entry: build.getPropertyMap().entrySet()) {
            doc.add(new TextField(entry.getKey(), entry.getValue(), Field.Store.YES));
        }
        writer.addDocument(doc);
    }

    public List<String> getBuildIds() throws IOException {
        final IndexReader   directoryReader = DirectoryReader.open(luceneDirectory);
        final IndexSearcher indexSearcher   = new IndexSearcher(directoryReader);


        final Query queryAllDocs = new MatchAllDocsQuery();
        final List<String> buildIds = new ArrayList<>(directoryReader.maxDoc());
        // maxDoc also counts deleted slots, so it bounds the hit count; Math.max keeps the
        // requested count at least 1, because search rejects zero when the index is empty.
        for (final ScoreDoc scoreDoc : indexSearcher.search(queryAllDocs, Math.max(1, directoryReader.maxDoc())).scoreDocs) {
            buildIds.add(indexSearcher.doc(scoreDoc.doc).get("buildId"));
        }
        return buildIds;
    }


    public Map<String, String> getBuild(UUID buildId) throws IOException {

        final IndexReader   directoryReader = DirectoryReader.open(luceneDirectory);
        final IndexSearcher indexSearcher   = new IndexSearcher(directoryReader);

        final Query queryBuildOfId = new TermQuery(new Term("buildId", buildId.toString()));

        final Map<String, String> map = new HashMap<>();
        // Reads at most 12 hits; if several documents matched, later ones overwrite equal keys in
        // the one map.
        for (final ScoreDoc scoreDoc : indexSearcher.search(queryBuildOfId, 12).scoreDocs) {
            final Document doc = indexSearcher.doc(scoreDoc.doc);
            for (final IndexableField field : doc.getFields()) {
                // doc.get returns the first value stored under a name, so a name repeated in a
                // document yields its first value.
                map.put(field.name(), doc.get(field.name()));
            }
        }
        return map;
    }

    static class DocumentHolder {
        Document doc = null;
    }

    public Document getDoc(UUID buildId) throws IOException {

        final DocumentHolder docholder = new DocumentHolder();
        final IndexReader   directoryReader = DirectoryReader.open(luceneDirectory);
        final IndexSearcher indexSearcher   = new IndexSearcher(directoryReader);

        final Query queryBuildOfId = new TermQuery(new Term("buildId", buildId.toString()));
        for (final ScoreDoc scoreDoc : indexSearcher.search(queryBuildOfId, 12).scoreDocs) {
            // The loop leaves the last hit in the holder; with no hit it stays null, which
            // addBuildToLuceneDirectory treats as a new document.
            docholder.doc = indexSearcher.doc(scoreDoc.doc);
        }
        return docholder.doc;
    }

    public List<Map<String, String>> getBuilds() throws IOException {

        final IndexReader   directoryReader = DirectoryReader.open(luceneDirectory);
        final IndexSearcher indexSearcher   = new IndexSearcher(directoryReader);

        final Query queryAllDocs = new MatchAllDocsQuery();
        // Builds one map per document that the search returns, in the order of its hits.
        final List<Map<String, String>> maps = new ArrayList<>(directoryReader.maxDoc());
        for (final ScoreDoc scoreDoc : indexSearcher.search(queryAllDocs, Math.max(1, directoryReader.maxDoc())).scoreDocs) {
            final Map<String, String> map = new HashMap<>();
            final Document doc = indexSearcher.doc(scoreDoc.doc);
            for (final IndexableField field : doc.getFields()) {
                map.put(field.name(), doc.get(field.name()));
            }
            maps.add(map);
        }
        return maps;
    }


    void addBuild(final Build build) throws IOException  {
        final IndexWriterConfig indexWriterConfig = new IndexWriterConfig(standardAnalyzer);
        // CREATE_OR_APPEND keeps the existing documents. Closing the writer in try-with-resources
        // commits the change, so readers opened afterwards see it.
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        try (IndexWriter writer = new IndexWriter(luceneDirectory, indexWriterConfig)) {
            addBuildToLuceneDirectory(writer, build);
        }
    }

}
