package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.theme.Palette;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;

/**
 * The quest book: a {@link TreeComponent} of categories and
 * quests on the left ({@link #BAR_H}-tall rows), a quest page on the right
 * (scrollable when it overflows), status tabs and search above the tree,
 * tracking in the page, and rewards shown through {@link RewardStripComponent}.
 */
@Incubating
public class QuestBookComponent extends SplitPaneComponent {

    /** Tree and row-like widgets are 14 px tall. */
    public static final int BAR_H = 14;

    /**
     * This is the space between the stacked parts; layoutParts counts two of these above the tree.
     */
    private static final int GAP = 3;

    private final List<Quest> quests;
    private final TreeComponent<Object> tree;
    /**
     * One scroll is shared by every page rebuild; only its children change.
     */
    private final ScrollComponent pageScroll = new ScrollComponent(new Box("quest page", 0, 0, 0, 0));
    private Map<String, List<Quest>> listed = Map.of();
    private Quest.Status status = Quest.Status.ACTIVE;
    private String query = "";
    private Quest shown;
    private int step;
    private int pageWidth;
    private Quest tracked;
    private Consumer<Quest> onTrack;
    private Consumer<Quest> onSelect;
    private IntFunction<String> stepLabel;
    private Words words;

    public QuestBookComponent(Box box, List<Quest> quests) {
        super(box, Orientation.HORIZONTAL, null, null);
        this.quests = Objects.requireNonNull(quests, "quests");
        this.tree = new TreeComponent<>(
                new Box("quests", 0, 0, 0, BAR_H),
                List.of(),
                this::childrenOf,
                n -> n instanceof Quest q ? q.title() : (String) n
        ).icon(n -> n instanceof Quest q ? icon(q) : Icon.FOLDER)
                .iconRole(n -> n instanceof Quest q ? role(q) : null)
                .tag(n -> n instanceof Quest q ? q.tag() : null)
                .marked(n -> n == tracked)
                .onSelect(n -> {
                    // Skipping the shown quest stops show(), which selects in the tree, from
                    // looping back through this listener.
                    if (n instanceof Quest q && q != shown) {
                        show(q);
                    }
                })
                .emptyText(word("minuit.quest.empty", "No quest"));
        buildLeft();
        fraction(0.45);
        // onLayout(null) installs the wrapper that keeps the tree sized on later layouts.
        // layoutParts then sizes it once now, before refresh fills the roots.
        onLayout(null);
        layoutParts();
        refresh();
    }

    @Override
    void words(Words words) {
        this.words = words;
        tree.emptyText(word("minuit.quest.empty", "No quest"));
        buildLeft();
        rebuildPage();
        super.words(words);
    }

    private String word(String key, String english, Object... args) {
        if (words != null) {
            String found = words.get(key, args);
            // A result equal to the key is taken as untranslated, and the English text is used
            // instead.
            if (!found.equals(key)) {
                return found;
            }
        }
        return english;
    }

    /**
     * Each call builds a fresh left stack around the same tree. A language change relabels the
     * tabs and search, while status and query carry over from the fields.
     */
    private void buildLeft() {
        StackComponent left = new StackComponent(new Box("quest list", 0, 0, 0, 0)).gap(GAP);
        left.add(new ToggleGroupComponent(
                new Box("status", 0, 0, 0, BAR_H),
                List.of(word("minuit.quest.active", "Active"),
                        word("minuit.quest.done", "Done"),
                        word("minuit.quest.failed", "Failed")),
                ToggleGroupComponent.Mode.SINGLE,
                Set.of(status.ordinal()),
                on -> {
                    if (!on.isEmpty()) {
                        // The tab index maps onto Status.values(), so the labels must stay in enum
                        // order: Active, Done, Failed.
                        status = Quest.Status.values()[on.iterator().next()];
                        refresh();
                        // If the shown quest is not in the new tab, the first listed quest is
                        // shown. With none listed, the page is cleared.
                        if (shown == null || shown.status() != status) {
                            show(firstListed());
                        }
                    }
                }).required(true));
        left.add(new TextFieldComponent(
                new Box("search", 0, 0, 0, BAR_H),
                query,
                q -> {
                    // Searching leaves the shown quest on the page even when the query filters it
                    // out of the tree.
                    query = q;
                    refresh();
                }).placeholder(word("minuit.quest.search", "Search")).leadingIcon(Icon.SEARCH));
        left.add(tree);
        setPane(Side.FIRST, left);
    }

    /** The split's onLayout, plus the tree height and page rebuild the new
     *  size asks for. {@code null} only detaches the caller's sink. */
    @Override
    public QuestBookComponent onLayout(Consumer<SplitPaneComponent> onLayout) {
        // The wrapper is installed even for null, so layoutParts always runs on layout.
        super.onLayout(s -> {
            layoutParts();
            if (onLayout != null) {
                onLayout.accept(s);
            }
        });
        return this;
    }

    /** The selection sink: fires whenever {@link #show(Quest)} changes the
     *  shown quest to a non-null one. */
    public QuestBookComponent onSelect(Consumer<Quest> onSelect) {
        this.onSelect = onSelect;
        return this;
    }

    /** The tracking sink the shown quest's track button calls. */
    public QuestBookComponent onTrack(Consumer<Quest> onTrack) {
        this.onTrack = onTrack;
        rebuildPage();
        return this;
    }

    /** The {@link PagerComponent} label: step index to its text, e.g.
     *  {@code i -> "Phase " + (i + 1)}. Called with the step index. */
    public QuestBookComponent stepLabel(IntFunction<String> stepLabel) {
        this.stepLabel = stepLabel;
        rebuildPage();
        return this;
    }

    public Quest tracked() { return tracked; }

    /** The programmatic tracking set-in (no sink call); {@code null} untracks. */
    public QuestBookComponent tracked(Quest quest) {
        this.tracked = quest;
        rebuildPage();
        return this;
    }

    public Quest.Status status() { return status; }

    /** The quest on the page, or {@code null}. */
    public Quest shown() { return shown; }

    /** Shows a quest, selecting it in the tree when it can be revealed there,
     *  and fires the selection sink when it changed. */
    public void show(Quest quest) {
        boolean changed = quest != shown;
        shown = quest;
        if (changed && quest != null) {
            // The page jumps to the first unfinished step only when the quest changes. The -1 of a
            // quest with no steps becomes 0.
            step = Math.max(0, quest.currentStep());
        }
        // The quest is selected only after a successful reveal, since a quest filtered out by tab
        // or search is not in the tree.
        if (quest != null && tree.selected() != quest && tree.reveal(quest)) {
            tree.select(quest);
        }
        rebuildPage();
        // Only a real change notifies the sink; a no-op re-show must
        // not echo back into a listener that re-shows.
        if (changed && quest != null && onSelect != null) {
            onSelect.accept(quest);
        }
    }

    /** Re-reads the roots after quests changed and redraws; categories
     *  are expanded. */
    public void refresh() {
        listed = listed(quests, status, query);
        List<Object> roots = new ArrayList<>();
        listed.forEach((category, list) -> {
            // Uncategorized quests become roots themselves. Each category becomes one folder node,
            // whose quests come from childrenOf.
            if (category.isEmpty()) {
                roots.addAll(list);
            } else {
                roots.add(category);
            }
        });
        tree.setRoots(roots);
        tree.expandAll();
        rebuildPage();
    }

    /** The filtered, categorized quests: the status tab plus a search over
     *  the title and the category (the query is trimmed and lowercased
     *  first). Categories keep their first quest's order; uncategorized
     *  quests group under the empty key. */
    static Map<String, List<Quest>> listed(List<Quest> quests, Quest.Status status, String query) {
        // Example: "  Dragon " matches any title or category containing "dragon".
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        Map<String, List<Quest>> out = new LinkedHashMap<>();
        for (Quest quest : quests) {
            if (quest.status() != status) {
                continue;
            }
            if (!q.isEmpty()
                    && !quest.title().toLowerCase(Locale.ROOT).contains(q)
                    && !quest.category().toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            // LinkedHashMap keeps the categories in the order their first quest appears.
            out.computeIfAbsent(quest.category(), k -> new ArrayList<>()).add(quest);
        }
        return out;
    }

    /** Sizes the tree to the left pane (room for its controls above)
     *  and rebuilds the page when the right pane's width moved. */
    public void layoutParts() {
        Box pane = paneBox(Side.FIRST);
        // This leaves room for the tab and search rows and their two gaps, and keeps at least one
        // row. Example: a pane 200 tall gives 200 - 34 = 166.
        tree.h = Math.max(BAR_H, pane.h() - (2 * BAR_H + 2 * GAP));
        int width = Math.max(0, paneBox(Side.SECOND).w());
        // The page is rebuilt only when the width changed, not on every layout.
        if (width != pageWidth) {
            pageWidth = width;
            rebuildPage();
        }
    }

    private Quest firstListed() {
        for (List<Quest> list : listed.values()) {
            if (!list.isEmpty()) {
                return list.get(0);
            }
        }
        return null;
    }

    private List<Object> childrenOf(Object node) {
        if (node instanceof String category && !category.isEmpty()) {
            // This is a copy of that category's listed quests; an unknown category gives an empty
            // list.
            return new ArrayList<>(listed.getOrDefault(category, List.of()));
        }
        return List.of();
    }

    private static Icon icon(Quest q) {
        return switch (q.status()) {
            case DONE -> Icon.CHECK;
            case FAILED -> Icon.CLOSE;
            default -> Icon.DOT;
        };
    }

    private static Palette.Role role(Quest q) {
        return switch (q.status()) {
            case DONE -> Palette.Role.GOOD;
            case FAILED -> Palette.Role.BAD;
            default -> null;
        };
    }

    private void rebuildPage() {
        if (tree == null) {
            return; // still constructing: the tree is not built yet
        }
        if (shown == null) {
            setPane(Side.SECOND, null);
            return;
        }
        Quest q = this.shown;
        // Keep the content clear of the scrollbar at the page pane's right edge.
        int width = Math.max(0, pageWidth - 6);
        StackComponent page = new StackComponent(
                new Box("quest", pageScroll.x, pageScroll.y, width, 0)).gap(GAP);

        page.add(new TextComponent(new Box("title", 0, 0, width, BAR_H - 4), q.title())
                .align(TextComponent.Align.CENTER));
        page.add(new DividerComponent(new Box("rule", 0, 0, width, BAR_H - 5)).ornament(true));

        List<Quest.Step> steps = q.steps();
        // The step is clamped because the quest may now have fewer steps than when it was picked.
        // With no steps it is 0.
        step = Math.min(step, Math.max(0, steps.size() - 1));
        // The pager shows only for quests with more than one step.
        if (steps.size() > 1) {
            // The English fallback is built inline. The 1-based step number and the step count go
            // to the translation as arguments.
            page.add(new PagerComponent(
                    new Box("step", 0, 0, width, BAR_H),
                    () -> step, steps::size, i -> {
                step = i;
                rebuildPage();
            }).label(i -> stepLabel != null ? stepLabel.apply(i)
                    : word("minuit.quest.step", "Step " + (i + 1) + "/" + steps.size(),
                    i + 1, steps.size())));
        }
        if (q.giver() != null && !q.giver().isEmpty()) {
            page.add(new TextComponent(new Box("giver", 0, 0, width, BAR_H - 4),
                    word("minuit.quest.giver", "From: " + q.giver(), q.giver()))
                    .tint(Palette.Role.TEXT_SOFT));
        }
        if (q.lore() != null && !q.lore().isEmpty()) {
            page.add(new TextComponent(new Box("lore", 0, 0, width, BAR_H - 4), q.lore())
                    .tint(Palette.Role.TEXT_FAINT)
                    .wrap(true));
        }
        if (!steps.isEmpty()) {
            Quest.Step s = steps.get(step);
            // A step name shows only when there is a pager to tell the steps apart.
            if (steps.size() > 1 && !s.name().isEmpty()) {
                page.add(new TextComponent(new Box("step name", 0, 0, width, BAR_H - 4), s.name()));
            }
            page.add(goals(s, width));
        }
        // The track button shows only for active quests, and only when a tracking sink is set.
        if (onTrack != null && q.status() == Quest.Status.ACTIVE) {
            boolean on = q == tracked;
            page.add(new ButtonComponent(
                    new Box("track", 0, 0, width, BAR_H),
                    on ? word("minuit.quest.untrack", "Untrack") : word("minuit.quest.track", "Track"),
                    () -> {
                // This toggles tracking; the sink receives null on untrack.
                tracked = on ? null : q;
                onTrack.accept(tracked);
                rebuildPage();
            }));
        }
        if (q.hasRewards()) {
            RewardStripComponent strip = new RewardStripComponent(
                    new Box("rewards", 0, 0, width, BAR_H + 10));
            q.fill(strip);
            page.add(strip);
        }
        pageScroll.replaceChildren(List.of(page));
        setPane(Side.SECOND, pageScroll);
    }

    private static ChecklistComponent goals(Quest.Step s, int width) {
        List<String> labels = new ArrayList<>();
        s.goals().forEach(g -> labels.add(g.label()));
        ChecklistComponent list = new ChecklistComponent(
                new Box("goals", 0, 0, width, 0), labels);
        for (int i = 0; i < s.goals().size(); i++) {
            Quest.Goal g = s.goals().get(i);
            if (g.failed()) {
                list.state(i, ChecklistComponent.State.FAILED);
            } else if (g.need() > 1) {
                // Goals that need more than one show a count; the rest show a plain check state.
                list.progress(i, g.have(), g.need());
            } else {
                list.state(i, g.done() ? ChecklistComponent.State.DONE : ChecklistComponent.State.OPEN);
            }
            if (g.hint() != null) {
                list.hint(i, g.hint());
            }
        }
        return list;
    }
}
