package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.ItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A quest: a title, a status, an optional category and grouping
 * {@link #tag(String)}, and lore plus an ordered {@link Step} list, each a goal
 * list, shown by {@link QuestBookComponent}.
 * Optional {@link #reward(Currency, long)} {@linkplain #reward(ItemView) rewards}
 * show as a {@link RewardStripComponent}, marked claimed once the quest is done.
 */
@Incubating
public final class Quest {

    /** Where the player stands with the quest. */
    public enum Status {
        /** Still in play. */
        ACTIVE,
        /** Completed; rewards are earned. */
        DONE,
        /** Failed for good. */
        FAILED
    }

    /** One goal: a text and its progress. */
    public static final class Goal {
        private final String label;
        private long have;
        private long need;
        private String hint;
        private boolean failed;

        Goal(String label, long have, long need) {
            this.label = Objects.requireNonNull(label, "label");
            this.have = have;
            this.need = need;
        }

        public String label() { return label; }

        public long have() { return have; }

        public Goal have(long have) {
            this.have = have;
            return this;
        }

        public long need() { return need; }

        public String hint() { return hint; }

        public boolean failed() { return failed; }

        public Goal failed(boolean failed) {
            this.failed = failed;
            return this;
        }

        public boolean done() {
            // A failed goal is never done, whatever its counts. A goal whose need is 0 or less is
            // done at once.
            return !failed && have >= need;
        }
    }

    /** One step, held by its goals; done when all of its goals are done. */
    public static final class Step {
        private final String name;
        private final List<Goal> goals = new ArrayList<>();

        Step(String name) {
            this.name = Objects.requireNonNull(name, "name");
        }

        public String name() { return name; }

        /**
         * This is the live list, not a copy.
         */
        public List<Goal> goals() { return goals; }

        public boolean done() {
            // A step with no goals counts as done, since allMatch holds on an empty list.
            return goals.stream().allMatch(Goal::done);
        }
    }

    private final String title;
    private String category = "", tag, giver, lore;
    private Status status = Status.ACTIVE;
    private final List<Step> steps = new ArrayList<>();
    private final RewardList rewards = new RewardList();

    public Quest(String title) {
        this.title = Objects.requireNonNull(title, "title");
    }

    public String title() { return title; }

    public String category() { return category; }

    public Quest category(String category) {
        // Null is stored as "", which groups the quest with the uncategorized ones.
        this.category = category == null ? "" : category;
        return this;
    }

    /** Optional grouping label shown on the quest's tree row. */
    public String tag() { return tag; }

    public Quest tag(String tag) {
        this.tag = tag;
        return this;
    }

    public String giver() { return giver; }

    public Quest giver(String giver) {
        this.giver = giver;
        return this;
    }

    public String lore() { return lore; }

    public Quest lore(String lore) {
        this.lore = lore;
        return this;
    }

    public Status status() { return status; }

    public Quest status(Status status) {
        this.status = Objects.requireNonNull(status, "status");
        return this;
    }

    public List<Step> steps() { return steps; }

    /** Open a step; the goals below join it. */
    public Quest step(String name) {
        steps.add(new Step(name));
        return this;
    }

    /** Add a goal to the current step; before any {@link #step(String)} an
     *  unnamed step is opened on its own. */
    public Quest goal(String label, long have, long need) {
        // A goal added before any step opens an unnamed step to hold it.
        if (steps.isEmpty()) {
            steps.add(new Step(""));
        }
        steps.get(steps.size() - 1).goals.add(new Goal(label, have, need));
        return this;
    }

    /** The hint under the last goal added (current step, else the last step
     *  that has goals). Ignored before any goal. */
    public Quest hint(String hint) {
        Goal last = lastGoal();
        if (last != null) {
            last.hint = hint;
        }
        return this;
    }

    private Goal lastGoal() {
        // Searching back from the last step lets a hint given right after an empty step() still
        // reach the previous goal.
        for (int i = steps.size() - 1; i >= 0; i--) {
            List<Goal> goals = steps.get(i).goals;
            if (!goals.isEmpty()) {
                return goals.get(goals.size() - 1);
            }
        }
        return null;
    }

    /** The first step not yet done, else the last step (-1 with no steps). */
    public int currentStep() {
        for (int i = 0; i < steps.size(); i++) {
            if (!steps.get(i).done()) {
                return i;
            }
        }
        // When all steps are done this gives the last index; with no steps it gives -1.
        return steps.size() - 1;
    }

    /** Add a currency reward. */
    public Quest reward(Currency currency, long amount) {
        rewards.amounts.add(new Amount(currency, amount));
        return this;
    }

    /** Add an item reward, shown as its icon. */
    public Quest reward(ItemView item) {
        rewards.items.add(item);
        return this;
    }

    public boolean hasRewards() { return !rewards.amounts.isEmpty() || !rewards.items.isEmpty(); }

    void fill(RewardStripComponent strip) {
        // The strip is cleared first, so refilling the same strip never duplicates rewards.
        strip.clear();
        for (Amount a : rewards.amounts) {
            strip.amount(a.currency(), a.amount());
        }
        rewards.items.forEach(strip::item);
        // Only DONE marks the rewards claimed; FAILED leaves them unclaimed.
        strip.claimed(status == Status.DONE);
    }

    private record Amount(Currency currency, long amount) {}

    private static final class RewardList {
        final List<Amount> amounts = new ArrayList<>();
        final List<ItemView> items = new ArrayList<>();
    }
}
