/* Stand-in for the platform's ShowType: how a shown form opens; kept on the OpenStyle so a run can read it. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
