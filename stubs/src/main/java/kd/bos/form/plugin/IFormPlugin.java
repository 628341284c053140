/* Stand-in for the platform's form plugin: the code behind a form; here only its name is asked (a run may pass a lambda). */
package kd.bos.form.plugin;

public interface IFormPlugin {
    String getPluginName();
}
