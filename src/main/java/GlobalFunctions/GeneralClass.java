package GlobalFunctions;

/**
 * MainActivity only declares a field of this type; none of its members are called.
 */
public class GeneralClass {
}
