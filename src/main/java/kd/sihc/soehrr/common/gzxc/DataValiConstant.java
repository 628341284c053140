/*
 * Constants of the salary (gzxc) data validation: the primary key of the preset salary-income
 * report template whose number the validation looks up.
 */
package kd.sihc.soehrr.common.gzxc;

public class DataValiConstant {

    /** Primary key of the preset soehrr_rpttpl "salary income" template. */
    public static final Long incomeTplId = 2010L;

    private DataValiConstant() {
    }
}
