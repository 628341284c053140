/*
 * Writes large-detail rows as CSV lines to the writer it is built on, one record per call; null
 * cells are written empty. Quoting and escaping are done by commons-csv.
 */
package kd.sihc.soehrr.business.domain.largedetail.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class DetailFileCsvWriter implements Closeable {

    private final CSVPrinter printer;

    public DetailFileCsvWriter(Writer writer, Character delimiter) {
        try {
            this.printer = new CSVPrinter(writer, CSVFormat.DEFAULT.withDelimiter(delimiter));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes one record as one CSV line. */
    public void writeRecord(String[] values) throws IOException {
        printer.printRecord((Object[]) values);
    }

    public void flush() throws IOException {
        printer.flush();
    }

    @Override
    public void close() throws IOException {
        printer.close();
    }
}
