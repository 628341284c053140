/* Stand-in for the platform's property metadata: a property's name and value type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();
}
