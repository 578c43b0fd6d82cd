package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.client.WorldBubbles;
import dev.jalvatia.minuit.theme.BubbleStyle;
import dev.jalvatia.minuit.widget.Bubble;

/**
 * Chat bubbles: a chat line shown for a moment above the speaker's head. Opt-in behind
 * {@code chatBubbles}. The lifetime is {@link Bubble#lifeTicks} clamped, long messages are
 * clipped, and commands and speakers too far away get no bubble.
 */
public final class ChatBubbles {

    public static final ClientKey<Boolean> KEY = ClientKey.flag("chatBubbles", false, true)
            .askedAs(Feature.CHAT_BUBBLES, true);
    public static final int STACK_DEFAULT = 3;       // visible history depth, and the slider's baseline
    public static final int STACK_MIN = 1;           // one floating bubble: each new line replaces the last
    public static final int STACK_MAX = 5;           // the slider's top
    /**
     * The stack depth slider runs from 1 to 5 and defaults to 3.
     */
    public static final ClientKey<Integer> STACK_KEY = ClientKey.number("chatBubbleMax", STACK_DEFAULT, STACK_MIN, STACK_MAX);
    public static final int MAX_CHARS = 90;          // longest text a bubble shows
    public static final double MAX_DISTANCE = 32;    // farthest speaker that gets a bubble
    public static final int LIFE_MIN_TICKS = 60;     // lifetime clamp
    public static final int LIFE_MAX_TICKS = 200;
    /** Flag for bubbles coming from the game's own chat. */
    public static volatile boolean fromGameChat;

    /** One bubble to show: the clipped text and how many ticks it lasts. */
    public record Request(String text, int lifeTicks) {}

    private ChatBubbles() {}

    /** Shows a chat line as a bubble over the speaking entity, when chat bubbles are on. */
    public static void heard(int entityId, String senderName, String line, double distance) {
        if (!MinuitClient.chatBubbles()) return; // off is truly off
        Request request = request(senderName, line, distance);
        if (request != null) WorldBubbles.stack(entityId, request.text(), request.lifeTicks(),
                BubbleStyle.CLASSIC, MinuitClient.chatBubbleMax());
    }

    /** Shows a chat line as a bubble only when the speaker is known ({@code speaker >= 0}) and not {@code hidden}. */
    public static void heardFrom(int speaker, String senderName, boolean hidden, String line, double distance) {
        if (speaker < 0 || hidden) return; // no speaker, or hidden: no bubble
        heard(speaker, senderName, line, distance);
    }

    /**
     * The bubble request for a chat line, or null: formatting codes are stripped, the sender's
     * name and separator removed, and empty lines, commands and far speakers get none.
     */
    public static Request request(String senderName, String line, double distance) {
        // A speaker at exactly 32 blocks still gets a bubble. A null or empty sender gives none.
        if (senderName == null || senderName.isEmpty() || line == null || distance > MAX_DISTANCE) return null;
        // Codes are stripped before the name is matched, so colour codes around the name don't
        // block the match.
        String body = body(senderName, stripCodes(line)).strip();
        // The command check runs after the name is removed, so "<abc> /home" counts as a command.
        if (body.isEmpty() || body.startsWith("/")) return null;
        String text = Bubble.clip(body, MAX_CHARS);
        // Lifetime comes from the unclipped length and is clamped to 60 to 200 ticks, which is 3
        // to 10 seconds at 50 ms a tick.
        return new Request(text, Maths.clamp(Bubble.lifeTicks(body.length(), 0), LIFE_MIN_TICKS, LIFE_MAX_TICKS));
    }

    /** The name in a {@code <name> message} line, or null when the line has no such shape. */
    public static String senderOf(String line) {
        if (line == null) return null;
        String flat = stripCodes(line);
        int close = flat.indexOf("> ");
        // close > 1 requires a non-empty name: "<abc> hi" gives "abc", while "<> hi" gives null.
        return flat.startsWith("<") && close > 1 ? flat.substring(1, close) : null;
    }

    /** Remove the sender's name and the chat separator between it and the message. */
    static String body(String name, String line) {
        int at = line.indexOf(name); // skip past the name (and its surrounding markup) to the message
        // The name must start within the first 24 characters, leaving room for leading rank or
        // prefix markup.
        if (at >= 0 && at <= 24) {
            String rest = line.substring(at + name.length());
            // "]: " is tried before "] " so the colon is removed along with the bracket.
            for (String separator : new String[]{"> ", "]: ", ": ", " » ", " > ", "] "}) {
                if (rest.startsWith(separator)) return rest.substring(separator.length());
            }
            return line; // a shape we don't recognise: keep the whole line rather than guess a split
        }
        return line; // sender not leading the line: keep everything
    }

    private static String stripCodes(String line) { // drop § formatting codes
        // Each § is dropped together with the character after it. A trailing § with nothing after
        // it is kept.
        return line.replaceAll("§.", "");
    }
}
