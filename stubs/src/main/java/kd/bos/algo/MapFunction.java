/* Stand-in for the platform's MapFunction: turns each DataSet row into a new row of its result RowMeta. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
