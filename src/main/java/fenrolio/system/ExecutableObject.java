package fenrolio.system;

/**
 * The type of an application core imported into the desktop itself.
 */
public interface ExecutableObject {
}
