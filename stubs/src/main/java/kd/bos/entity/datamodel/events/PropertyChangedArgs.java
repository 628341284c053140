/* Stand-in for the platform's PropertyChangedArgs: the changes of one field raised to a form plugin; made by whoever plays the host. */
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(ChangeData... changeSet) {
        this.changeSet = changeSet;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
