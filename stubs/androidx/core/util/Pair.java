// Stand-in for androidx.core.util.Pair, written from this app's calls (constructor, fields first and second).
package androidx.core.util;

/**
 * No equals or hashCode here, so pairs compare by identity, unlike the library's Pair.
 */
public final class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
