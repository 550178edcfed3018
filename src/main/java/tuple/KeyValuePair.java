package tuple;

/** A key and its value (kotlin.Pair), for CollectionUtils.mapOf. */
public class KeyValuePair<K, V> extends k0.a_2<K, V> {
    public KeyValuePair(K key, V value) {
        super(key, value);
    }
}
