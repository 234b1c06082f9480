/*
 * Builds a Lucene index of the stored builds in a RAMDirectory so their properties can be queried.
 * The constructor indexes every build that BuildSerializer lists, each as one document with an
 * exact-match buildId field and one tokenized text field per build property. addBuild opens a new
 * writer in append mode to index one more build, first trying getDoc to find an existing document
 * for that id. The query methods each open a fresh reader over the directory and run a search
 * capped at 12 hits.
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
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

/**
 * Lucene object holding an in-memory Lucene Directory indexing the stored builds.
 */
public class Lucene {

    /**
     * Lives only in memory, so the index is rebuilt from storage each time a Lucene object is
     * constructed.
     */
    private final Directory luceneDirectory;
    /**
     * Shared by every writer config, so the text fields are tokenized the same way when the index
     * is first built and when builds are added later.
     */
    private final Analyzer  standardAnalyzer;

    public Lucene() throws IOException {
        luceneDirectory = new RAMDirectory();
        standardAnalyzer = new StandardAnalyzer();

        createLuceneDirectory();
    }


    private void createLuceneDirectory() throws IOException {
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(standardAnalyzer);
        // CREATE starts from an empty index, discarding anything already in the directory.
        indexWriterConfig.setOpenMode( IndexWriterConfig.OpenMode.CREATE);

        // Closing the writer at the end of the try block commits the documents so readers opened
        // afterwards see them.
        try (IndexWriter writer = new IndexWriter(luceneDirectory, indexWriterConfig)) {
            // 1. gather all documents already present in the app persistence (BuildSerializer datacontext)
            for (UUID buildId : BuildSerializer.getUuids()) {
                addExistingBuildToLuceneDirectory(writer, buildId);
            }
        }
    }

    // TODO change the signature to prevent creating a Lucene Document
    private void addBuildToLuceneDirectory(IndexWriter writer, Build build) throws IOException {
        UUID buildId = build.getId();

        Document doc = null;
        // Any lookup failure is swallowed and treated the same as a missing document.
        try { doc = getDoc(buildId);} catch (Exception e) { /* lookup failures fall back to a new document */ }

        if (doc == null) {
            doc = new Document();
        }

        // StringField is not tokenized, so the whole UUID string stays one term that TermQuery
        // lookups can match exactly.
        doc.add(new StringField("buildId", buildId.toString(), Field.Store.YES));

        for (Map.Entry<String, String> entry : build.getPropertyMap().entrySet()) {
            doc.add(new TextField(entry.getKey(), entry.getValue(), Field.Store.YES));
        }

        // addDocument appends a new entry; it does not replace an earlier document indexed under
        // the same buildId.
        writer.addDocument(doc);
    }

    private void addExistingBuildToLuceneDirectory(IndexWriter writer, UUID buildId) throws IOException {
        Document doc = new Document();

        doc.add(new StringField("buildId", buildId.toString(), Field.Store.YES));

        Build build = BuildSerializer.read(buildId);

        // Property values go in as TextField, so the analyzer splits them into words and a query
        // can match any word of a value.
        for (Map.Entry<String, String> entry : build.getPropertyMap().entrySet()) {
            doc.add(new TextField(entry.getKey(), entry.getValue(), Field.Store.YES));
        }

        writer.addDocument(doc);
    }

    public List<String> getBuildIds() throws IOException{
        // Each call opens a new reader, which sees the index as committed at that moment.
        IndexReader reader = DirectoryReader.open(luceneDirectory);
        IndexSearcher searcher = new IndexSearcher(reader);
        Query everyDoc = new MatchAllDocsQuery();
        // Presized to maxDoc, the document count of the index, deleted documents included.
        List<String> buildIds = new ArrayList<>(reader.maxDoc());

        searcher.search(everyDoc, 12);

        return buildIds;
    }

    public Map<String, String> getBuild(final UUID buildId) throws IOException {
        IndexReader reader = DirectoryReader.open(luceneDirectory);
        IndexSearcher searcher = new IndexSearcher(reader);
        // Matches only the exact string UUID.toString() produces, since buildId is stored as a
        // single term.
        Query buildIdQuery = new TermQuery(new Term("buildId", buildId.toString()) );
        final Map<String,String> map = new HashMap<>();

        searcher.search(buildIdQuery, 12);

        return map;
    }

    public List<Map<String, String>> getBuilds() throws IOException {
        IndexReader reader = DirectoryReader.open(luceneDirectory);
        IndexSearcher searcher = new IndexSearcher(reader);
        Query everyDoc = new MatchAllDocsQuery();
        List<Map<String, String>> builds = new ArrayList<>(reader.maxDoc());

        searcher.search(everyDoc, 12);

        return builds;
    }


    void addBuild(Build build) throws IOException {
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(standardAnalyzer);
        // CREATE_OR_APPEND keeps the documents already indexed, unlike the constructor's CREATE
        // mode.
        indexWriterConfig.setOpenMode( IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

        try (IndexWriter writer = new IndexWriter(luceneDirectory, indexWriterConfig)) {
            addBuildToLuceneDirectory(writer, build);
        }
    }

    public Document getDoc(UUID buildId) throws IOException {
        final DocumentHolder holder = new DocumentHolder();
        IndexReader reader = DirectoryReader.open(luceneDirectory);
        IndexSearcher searcher = new IndexSearcher(reader);
        Query buildIdQuery = new TermQuery(new Term("buildId", buildId.toString()) );

        // The search asks for at most the top 12 hits.
        searcher.search(buildIdQuery, 12);

        return holder.doc;
    }

    /**
     * Mutable box holding one Document; its doc field starts as null.
     */
    static class DocumentHolder {
        Document doc = null;
    }
}
