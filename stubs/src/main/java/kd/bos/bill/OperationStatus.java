/* Stand-in for the platform's OperationStatus: the status a form is opened in (kept on FormShowParameter). */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, VIEW
}
