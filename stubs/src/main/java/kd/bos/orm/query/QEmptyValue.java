/* Stand-in for the platform's empty-value marker used as a filter value meaning "no value". */
package kd.bos.orm.query;

import java.io.Serializable;

public class QEmptyValue implements Serializable {
}
