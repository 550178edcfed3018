package r0;

/** The declaration that owns a function reference: a class (b_2) or a package (d_2). */
public interface a_2 {
}
