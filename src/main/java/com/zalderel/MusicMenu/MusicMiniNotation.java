/*
 * Parses a small pattern language into a tree of nodes and renders one cycle of it as timed hits,
 * with offset and duration as fractions of the cycle. parse drives a recursive-descent Parser in
 * which spaces split a span into equal steps, brackets group, commas stack lanes played at once,
 * and *n subdivides a node into n repeats. A leading angle-bracket block holds comma-separated
 * voices that each pick one slot per cycle. renderCycle walks the tree over 0 to 1 and sorts hits
 * by offset, while collectPlayableTokens lists every non-rest token in tree order. Rest tokens
 * take up time but yield no hit.
 */
package com.zalderel.MusicMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Parser/expander for the small mini-notation subset we use for music playback.
 */
final class MusicMiniNotation {

    private MusicMiniNotation() {
    }

    /**
     * Offset and duration are in cycle units: through renderCycle the whole cycle spans 0.0 to
     * 1.0.
     */
    record TimedHit(String token, double offsetUnits, double durationUnits) {
    }

    /**
     * cycleIndex only changes the result for phrase patterns; simple patterns render the same hits
     * every cycle.
     */
    interface Pattern {
        void renderCycle(List<TimedHit> out, int cycleIndex, double startUnits, double durationUnits);

        void collectTokens(List<String> out);
    }

    /**
     * Errors are IllegalArgumentException with positions into the whitespace-normalized text, not
     * the raw input, so "bd   sn" and "bd sn" report the same positions.
     */
    static Pattern parse(String input) {
        String normalized = normalizeWhitespace(input);
        if (normalized.isEmpty()) {
            return new SimplePattern(new RestNode());
        }

        Parser parser = new Parser(normalized);
        Pattern pattern = parser.parsePattern();
        parser.skipWhitespace();
        // Parsing stops early at a stray '>' or a ')' that begins a token, so leftover text lands
        // here, e.g. "bd > sn" fails at position 3.
        if (!parser.isAtEnd()) {
            throw new IllegalArgumentException("Unexpected trailing input at position " + parser.position());
        }
        return pattern;
    }

    static String normalizeWhitespace(String input) {
        if (input == null) {
            return "";
        }
        // Any run of whitespace, including tabs and newlines, becomes one space before trimming,
        // e.g. "bd\n\n sn " becomes "bd sn"; null becomes empty.
        return input.replaceAll("\\s+", " ").trim();
    }

    static List<TimedHit> renderCycle(Pattern pattern, int cycleIndex) {
        if (pattern == null) {
            return List.of();
        }

        List<TimedHit> hits = new ArrayList<>();
        pattern.renderCycle(hits, cycleIndex, 0.0d, 1.0d);
        hits.sort((a, b) -> Double.compare(a.offsetUnits(), b.offsetUnits()));
        return Collections.unmodifiableList(hits);
    }

    /**
     * Repeats contribute once per repetition, so "hh*3" yields hh three times; rests are never
     * included.
     */
    static List<String> collectPlayableTokens(Pattern pattern) {
        if (pattern == null) {
            return List.of();
        }

        List<String> tokens = new ArrayList<>();
        pattern.collectTokens(tokens);
        return Collections.unmodifiableList(tokens);
    }

    private interface SpanNode {
        void render(List<TimedHit> out, double startUnits, double durationUnits);

        void collectTokens(List<String> out);
    }

    private record SimplePattern(SpanNode root) implements Pattern {
        @Override
        public void renderCycle(List<TimedHit> out, int cycleIndex, double startUnits, double durationUnits) {
            root.render(out, startUnits, durationUnits);
        }

        @Override
        public void collectTokens(List<String> out) {
            root.collectTokens(out);
        }
    }

    /**
     * Each inner list is one voice of slots; cycle n plays slot n mod size across the whole span,
     * so "<bd sn, hh>" gives bd and hh in cycle 0, sn and hh in cycle 1. floorMod keeps negative
     * cycles in range: cycle -1 with three slots picks slot 2.
     */
    private record PhrasePattern(List<List<SpanNode>> voices) implements Pattern {

        @Override
        public void renderCycle(List<TimedHit> out, int cycleIndex, double startUnits, double durationUnits) {
            for (List<SpanNode> voice : voices) {
                // An empty voice, as in "<, bd>" or "<>", contributes nothing instead of dividing
                // by zero in floorMod.
                if (voice.isEmpty()) {
                    continue;
                }

                SpanNode slot = voice.get(Math.floorMod(cycleIndex, voice.size()));
                slot.render(out, startUnits, durationUnits);
            }
        }

        @Override
        public void collectTokens(List<String> out) {
            for (List<SpanNode> voice : voices) {
                for (SpanNode slot : voice) {
                    slot.collectTokens(out);
                }
            }
        }
    }

    private record AtomNode(String token) implements SpanNode {
        @Override
        public void render(List<TimedHit> out, double startUnits, double durationUnits) {
            if (isRest(token)) {
                return;
            }
            out.add(new TimedHit(token, startUnits, durationUnits));
        }

        @Override
        public void collectTokens(List<String> out) {
            if (!isRest(token)) {
                out.add(token);
            }
        }
    }

    private record RestNode() implements SpanNode {
        @Override
        public void render(List<TimedHit> out, double startUnits, double durationUnits) {
        }

        @Override
        public void collectTokens(List<String> out) {
        }
    }

    /**
     * Children get equal slices whether or not they are rests; three children over 0..1 start at
     * 0, 1/3 and 2/3, each lasting 1/3.
     */
    private record SequenceNode(List<SpanNode> children) implements SpanNode {
        @Override
        public void render(List<TimedHit> out, double startUnits, double durationUnits) {
            if (children.isEmpty()) {
                return;
            }

            double slice = durationUnits / children.size();
            for (int i = 0; i < children.size(); i++) {
                children.get(i).render(out, startUnits + (slice * i), slice);
            }
        }

        @Override
        public void collectTokens(List<String> out) {
            for (SpanNode child : children) {
                child.collectTokens(out);
            }
        }
    }

    /**
     * Every lane gets the full span, so hits from different lanes can share an offset.
     */
    private record ParallelNode(List<SpanNode> children) implements SpanNode {
        @Override
        public void render(List<TimedHit> out, double startUnits, double durationUnits) {
            for (SpanNode child : children) {
                child.render(out, startUnits, durationUnits);
            }
        }

        @Override
        public void collectTokens(List<String> out) {
            for (SpanNode child : children) {
                child.collectTokens(out);
            }
        }
    }

    private record RepeatNode(SpanNode child, int repeats) implements SpanNode {
        @Override
        public void render(List<TimedHit> out, double startUnits, double durationUnits) {
            // Repeat counts are clamped to 1..64: "bd*0" plays once and "bd*100" plays 64 times.
            // Chained suffixes nest, so "bd*2*3" gives six hits of 1/6 each.
            int safeRepeats = Math.max(1, Math.min(64, repeats));
            double slice = durationUnits / safeRepeats;
            for (int i = 0; i < safeRepeats; i++) {
                child.render(out, startUnits + (slice * i), slice);
            }
        }

        @Override
        public void collectTokens(List<String> out) {
            // Uses the same clamp as render so the token list matches the number of rendered hits.
            int safeRepeats = Math.max(1, Math.min(64, repeats));
            for (int i = 0; i < safeRepeats; i++) {
                child.collectTokens(out);
            }
        }
    }

    /**
     * Matching is trimmed and case-insensitive, so "REST", "~", "-" and "." all count, as do null
     * and blank tokens.
     */
    private static boolean isRest(String token) {
        if (token == null) {
            return true;
        }
        String normalized = token.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty()
                || normalized.equals("~")
                || normalized.equals("-")
                || normalized.equals(".")
                || normalized.equals("rest");
    }

    private static final class Parser {
        private final String input;
        private int position;

        private Parser(String input) {
            this.input = input;
        }

        /**
         * Only a '<' at the very start selects a phrase pattern; everything else is one parallel
         * expression with ')' as its closer.
         */
        private Pattern parsePattern() {
            skipWhitespace();
            if (peek() == '<') {
                return parsePhrasePattern();
            }
            return new SimplePattern(parseParallelExpression(')'));
        }

        private Pattern parsePhrasePattern() {
            expect('<');
            List<List<SpanNode>> voices = new ArrayList<>();

            while (true) {
                skipWhitespace();
                voices.add(parsePhraseVoice());
                skipWhitespace();
                if (peek() != ',') {
                    break;
                }
                position++;
            }

            skipWhitespace();
            expect('>');
            return new PhrasePattern(List.copyOf(voices));
        }

        /**
         * Each slot is parsed in phrase mode, so "[bd sn]" counts as one slot; a missing '>' at
         * the end of input is caught by expect in the caller.
         */
        private List<SpanNode> parsePhraseVoice() {
            List<SpanNode> slots = new ArrayList<>();
            while (!isAtEnd()) {
                skipWhitespace();
                char ch = peek();
                if (ch == '>' || ch == ',') {
                    break;
                }
                slots.add(parseSpanNode(true));
                skipWhitespace();
            }
            return List.copyOf(slots);
        }

        /**
         * A single lane is returned unwrapped, so a ParallelNode only appears when at least one
         * comma was consumed.
         */
        private SpanNode parseParallelExpression(char closingChar) {
            List<SpanNode> lanes = new ArrayList<>();
            lanes.add(parseSequence(closingChar));

            skipWhitespace();
            while (!isAtEnd() && peek() == ',') {
                position++;
                lanes.add(parseSequence(closingChar));
                skipWhitespace();
            }

            if (lanes.size() == 1) {
                return lanes.get(0);
            }

            return new ParallelNode(List.copyOf(lanes));
        }

        /**
         * An empty sequence becomes a rest, e.g. "[]" or the trailing lane in "bd,", so it still
         * occupies its slice.
         */
        private SpanNode parseSequence(char closingChar) {
            List<SpanNode> nodes = new ArrayList<>();
            while (!isAtEnd()) {
                skipWhitespace();
                char ch = peek();
                if (ch == closingChar || ch == ',' || ch == '>') {
                    break;
                }
                nodes.add(parseSpanNode(false));
                skipWhitespace();
            }

            if (nodes.isEmpty()) {
                return new RestNode();
            }
            if (nodes.size() == 1) {
                return nodes.get(0);
            }
            return new SequenceNode(List.copyOf(nodes));
        }

        /**
         * '*' suffixes may follow any node, including bracket groups, and each one wraps the
         * previous result.
         */
        private SpanNode parseSpanNode(boolean phraseMode) {
            skipWhitespace();
            char ch = peek();
            SpanNode base;

            if (ch == '[') {
                position++;
                base = parseParallelExpression(']');
                skipWhitespace();
                expect(']');
            } else if (ch == '<' && !phraseMode) {
                // In phrase mode a '<' falls through to parseAtom, which also rejects it, so any
                // nested angle block fails to parse.
                throw new IllegalArgumentException("Nested angle phrases are not supported yet at position " + position);
            } else {
                base = new AtomNode(parseAtom());
            }

            skipWhitespace();
            while (!isAtEnd() && peek() == '*') {
                position++;
                int repeats = parseInteger();
                base = new RepeatNode(base, repeats);
                skipWhitespace();
            }

            return base;
        }

        /**
         * An atom is any run of characters up to whitespace or a structural character, so "bd:3"
         * stays a single token and is passed through unchanged.
         */
        private String parseAtom() {
            skipWhitespace();
            int start = position;
            while (!isAtEnd()) {
                char ch = peek();
                if (Character.isWhitespace(ch)
                        || ch == '['
                        || ch == ']'
                        || ch == '<'
                        || ch == '>'
                        || ch == ','
                        || ch == '*') {
                    break;
                }
                position++;
            }

            if (start == position) {
                throw new IllegalArgumentException("Expected atom at position " + position);
            }

            return input.substring(start, position);
        }

        /**
         * Only unsigned digits are accepted; an over-long number makes Integer.parseInt throw
         * NumberFormatException, which is itself an IllegalArgumentException.
         */
        private int parseInteger() {
            skipWhitespace();
            int start = position;
            while (!isAtEnd() && Character.isDigit(peek())) {
                position++;
            }
            if (start == position) {
                throw new IllegalArgumentException("Expected integer after * at position " + position);
            }
            return Integer.parseInt(input.substring(start, position));
        }

        private void expect(char expected) {
            if (peek() != expected) {
                throw new IllegalArgumentException("Expected '" + expected + "' at position " + position);
            }
            position++;
        }

        /**
         * Returning '\0' at the end makes every character test fail without an index error, so
         * expect() at the end of input throws its usual message.
         */
        private char peek() {
            return isAtEnd() ? '\0' : input.charAt(position);
        }

        private boolean isAtEnd() {
            return position >= input.length();
        }

        private void skipWhitespace() {
            while (!isAtEnd() && Character.isWhitespace(input.charAt(position))) {
                position++;
            }
        }

        private int position() {
            return position;
        }
    }
}
