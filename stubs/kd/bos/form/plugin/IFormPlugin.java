// Stand-in for the host platform's form plug-in type, handed back to it by close callbacks.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
