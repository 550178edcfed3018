package l0;

/** kotlin.collections.AbstractCollection under the name the files cast to. */
public abstract class d_2<E> extends kotlin.collections.AbstractCollection<E> {
    protected d_2() {
    }
}
