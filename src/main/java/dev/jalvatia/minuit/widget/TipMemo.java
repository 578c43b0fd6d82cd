package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

import java.util.Objects;
import java.util.function.Supplier;

/// A [Tip] built once per key instead of once per paint.
///
/// Remembers the last tip and rebuilds it only when the key changes.
///
/// ```java
/// final TipMemo<Integer> memo = new TipMemo<>();
/// tip(memo.get(hover, () -> buildTip(hover)));
/// ```
///
/// @param <K> what the tip depends on
@Incubating
public final class TipMemo<K> {

    private K key;
    private Tip tip;

    /// The tip for `key`, built by `build` when the key is new and handed back otherwise.
    public Tip get(final K key, final Supplier<Tip> build) {
        // An empty memo always builds, even for a null key. Keys match by Objects.equals, so two
        // null keys match. A build that returns null is retried on the next call.
        if (this.tip == null || !Objects.equals(this.key, key)) {
            this.tip = build.get();
            // The key is stored only after build succeeds. If build throws, the previous key and
            // tip are kept.
            this.key = key;
        }
        return tip;
    }

    /// Forgets the remembered tip.
    public void clear() {
        this.key = null;
        this.tip = null;
    }

}
