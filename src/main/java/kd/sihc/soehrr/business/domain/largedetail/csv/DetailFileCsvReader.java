/*
 * Reads the rows of a large-detail CSV file one record at a time. The CSV format (quotes,
 * delimiters and line breaks inside cells) is parsed by commons-csv.
 */
package kd.sihc.soehrr.business.domain.largedetail.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class DetailFileCsvReader implements Closeable {

    private final Reader reader;

    private CSVParser parser;

    private Iterator<CSVRecord> records;

    private String[] values;

    public DetailFileCsvReader(InputStream inputStream, Charset charset) {
        this.reader = new InputStreamReader(inputStream, charset);
    }

    /** Advances to the next record; false when the file has no more records. */
    public boolean readRecord() throws IOException {
        if (parser == null) {
            parser = new CSVParser(reader, CSVFormat.DEFAULT);
            records = parser.iterator();
        }
        CSVRecord record;
        try {
            if (!records.hasNext()) {
                values = null;
                return false;
            }
            record = records.next();
        } catch (IllegalStateException e) {
            // commons-csv's iterator wraps a read or format error this way
            throw new IOException(e.getMessage(), e.getCause());
        }
        values = new String[record.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = record.get(i);
        }
        return true;
    }

    /** The fields of the record read last. */
    public String[] getValues() throws IOException {
        if (values == null) {
            throw new IOException("No current record.");
        }
        return values;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
