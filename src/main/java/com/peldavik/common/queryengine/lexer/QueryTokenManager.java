/*
 * Splits a CharStream into Tokens for a small query language. getNextToken hands the first
 * character to dispatchStartChar: symbols that stand alone get their kind at once, while
 * characters that may begin a keyword or two-character operator walk a chain of jjMoveStringDfa
 * steps that narrow a bit set of candidate kinds one character at a time. Every path ends in
 * jjMoveNfa, which rescans from the token start through a small state machine and keeps the longer
 * match, or the lower kind on a tie. The fields matchedKind and matchedPos carry the best match
 * between these steps, and getNextToken backs the stream up to just after it. Whitespace kinds
 * never reach the caller, and makeToken fills in the image and positions.
 */
package com.peldavik.common.queryengine.lexer;

import java.io.IOException;
import java.io.PrintStream;

/** Token Manager. */
@SuppressWarnings({"unused", "cast", "ShortCircuitBooleanExpression", "ZeroLengthArrayAllocation"})
public class QueryTokenManager implements QueryParsable {
    /**
     * Current character
     */
    protected int curChar;
    public PrintStream out = System.out;
    // Per-state stamp of the last round in which that state was queued; addState compares it with
    // round so a state enters the next set at most once per character.
    final private int[] rounds = new int[5];
    // Two halves of five slots each: one holds the states being stepped for the current character,
    // the other collects states for the next, and jjMoveNfa swaps them by flipping startsAt
    // between 0 and 5.
    private final int[] stateSet = new int[2 * 5];

    /**
     * Set output stream
     *
     * @param out new output stream to set
     */
    public void setOut(PrintStream out) {
        this.out = out;
    }

    private int moveTo(int pos, int kind) {
        this.matchedKind = kind;
        this.matchedPos = pos;
        return pos + 1;
    }

    // Handles the first character of a token. Symbols that form a token on their own set
    // matchedKind before the NFA pass, so that pass can only replace it with a longer match.
    // Characters that may begin a keyword or two-character operator pass a bit set where bit n
    // marks kind n as still possible; for example 'I' passes 0x24000, bits 14 and 17.
    private int dispatchStartChar() {
        switch (curChar) {
            case '\t':
                matchedKind = 2;
                return jjMoveNfa(2, 0);
            case '\n':
                matchedKind = 3;
                return jjMoveNfa(2, 0);
            case '\r':
                matchedKind = 4;
                return jjMoveNfa(2, 0);
            case ' ':
                matchedKind = 1;
                return jjMoveNfa(2, 0);
            case '!':
                return jjMoveStringDfa1(0x200L);
            case '(':
                matchedKind = 21;
                return jjMoveNfa(2, 0);
            case ')':
                matchedKind = 22;
                return jjMoveNfa(2, 0);
            case '*':
                return jjMoveStringDfa1(0x100000L);
            case ',':
                matchedKind = 25;
                return jjMoveNfa(2, 0);
            case '<':
                // '<' already counts as kind 12; the DFA upgrades it to kind 13 if '=' follows,
                // since 0x2000 is bit 13.
                matchedKind = 12;
                return jjMoveStringDfa1(0x2000L);
            case '=':
                matchedKind = 8;
                return jjMoveNfa(2, 0);
            case '>':
                matchedKind = 10;
                return jjMoveStringDfa1(0x800L);
            case 'A':
                return jjMoveStringDfa1(0x20L);
            case 'C':
                return jjMoveStringDfa1(0x8000L);
            case 'E':
                return jjMoveStringDfa1(0x10000L);
            case 'H':
                return jjMoveStringDfa1(0x40000L);
            case 'I':
                return jjMoveStringDfa1(0x24000L);
            case 'N':
                return jjMoveStringDfa1(0x80L);
            case 'O':
                return jjMoveStringDfa1(0x40L);
            // Lower-case letters reuse the upper-case bit sets, and every later step accepts both
            // cases, so keywords match in any mix of case.
            case 'a':
                return jjMoveStringDfa1(0x20L);
            case 'c':
                return jjMoveStringDfa1(0x8000L);
            case 'e':
                return jjMoveStringDfa1(0x10000L);
            case 'h':
                return jjMoveStringDfa1(0x40000L);
            case 'i':
                return jjMoveStringDfa1(0x24000L);
            case 'n':
                return jjMoveStringDfa1(0x80L);
            case 'o':
                return jjMoveStringDfa1(0x40L);
            case '[':
                matchedKind = 23;
                return jjMoveNfa(2, 0);
            case ']':
                matchedKind = 24;
                return jjMoveNfa(2, 0);
            case '~':
                return jjMoveStringDfa1(0x80000L);
            default:
                // Any other character goes straight to the NFA with no match recorded; if that
                // finds nothing either, getNextToken raises a lexical error.
                return jjMoveNfa(2, 0);
        }
    }

    // Second character of a keyword or operator; a match here records matchedPos 1, a
    // two-character token. End of input falls back to the NFA at position 0, because only the
    // first character was consumed.
    private int jjMoveStringDfa1(long active0) {
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            return jjMoveNfa(2, 0);
        }
        switch (curChar) {
            case '=':
                // '=' completes whichever operator the first character flagged: bit 9 for '!=', 11
                // for '>=', 13 for '<=', 19 for '~=', 20 for '*='.
                if ((active0 & 0x200L) != 0L) {
                    matchedKind = 9;
                    matchedPos = 1;
                } else if ((active0 & 0x800L) != 0L) {
                    matchedKind = 11;
                    matchedPos = 1;
                } else if ((active0 & 0x2000L) != 0L) {
                    matchedKind = 13;
                    matchedPos = 1;
                } else if ((active0 & 0x80000L) != 0L) {
                    matchedKind = 19;
                    matchedPos = 1;
                } else if ((active0 & 0x100000L) != 0L) {
                    matchedKind = 20;
                    matchedPos = 1;
                }
                break;
            case 'A':
                return jjMoveStringDfa2(active0, 0x40000L);
            case 'N':
                // IN is recorded as kind 14, but scanning continues with the AND bit. Input
                // starting with 'I' never carries that bit, so jjMoveStringDfa2 stops without
                // reading more and hands the recorded match to the NFA pass.
                if ((active0 & 0x4000L) != 0L) {
                    matchedKind = 14;
                    matchedPos = 1;
                }
                return jjMoveStringDfa2(active0, 0x20L);
            case 'O':
                // 0x8080 keeps NOT (bit 7) and CONTAINS (bit 15) alive; intersecting with the
                // first character's set leaves exactly one of them.
                return jjMoveStringDfa2(active0, 0x8080L);
            case 'R':
                if ((active0 & 0x40L) != 0L) {
                    matchedKind = 6;
                    matchedPos = 1;
                }
                break;
            case 'S':
                if ((active0 & 0x20000L) != 0L) {
                    matchedKind = 17;
                    matchedPos = 1;
                }
                break;
            case 'X':
                return jjMoveStringDfa2(active0, 0x10000L);
            case 'a':
                return jjMoveStringDfa2(active0, 0x40000L);
            case 'n':
                if ((active0 & 0x4000L) != 0L) {
                    matchedKind = 14;
                    matchedPos = 1;
                }
                return jjMoveStringDfa2(active0, 0x20L);
            case 'o':
                return jjMoveStringDfa2(active0, 0x8080L);
            case 'r':
                if ((active0 & 0x40L) != 0L) {
                    matchedKind = 6;
                    matchedPos = 1;
                }
                break;
            case 's':
                if ((active0 & 0x20000L) != 0L) {
                    matchedKind = 17;
                    matchedPos = 1;
                }
                break;
            case 'x':
                return jjMoveStringDfa2(active0, 0x10000L);
        }
        // Fallthrough: the NFA rescans from the start after two characters were seen and compares
        // its result with any match recorded above.
        return jjMoveNfa(2, 1);
    }

    // Intersects the previous candidates with those this character allows; if none remain, no
    // keyword can continue and the NFA takes over without consuming more input. A match here is
    // three characters long (matchedPos 2): AND, HAS or NOT.
    private int jjMoveStringDfa2(long old0, long active0) {
        if (((active0 &= old0)) == 0L) {
            return jjMoveNfa(2, 1);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            return jjMoveNfa(2, 1);
        }
        switch (curChar) {
            case 'D':
                if ((active0 & 0x20L) != 0L) {
                    matchedKind = 5;
                    matchedPos = 2;
                }
                break;
            case 'I':
                return jjMoveStringDfa3(active0, 0x10000L);
            case 'N':
                return jjMoveStringDfa3(active0, 0x8000L);
            case 'S':
                if ((active0 & 0x40000L) != 0L) {
                    matchedKind = 18;
                    matchedPos = 2;
                }
                break;
            case 'T':
                if ((active0 & 0x80L) != 0L) {
                    matchedKind = 7;
                    matchedPos = 2;
                }
                break;
            case 'd':
                if ((active0 & 0x20L) != 0L) {
                    matchedKind = 5;
                    matchedPos = 2;
                }
                break;
            case 'i':
                return jjMoveStringDfa3(active0, 0x10000L);
            case 'n':
                return jjMoveStringDfa3(active0, 0x8000L);
            case 's':
                if ((active0 & 0x40000L) != 0L) {
                    matchedKind = 18;
                    matchedPos = 2;
                }
                break;
            case 't':
                if ((active0 & 0x80L) != 0L) {
                    matchedKind = 7;
                    matchedPos = 2;
                }
                break;
        }
        return jjMoveNfa(2, 2);
    }

    // Only CONTAINS (bit 15) and EXISTS (bit 16) are longer than three characters, so each step
    // from here narrows between those two.
    private int jjMoveStringDfa3(long old1, long active0) {
        if (((active0 &= old1)) == 0L) {
            return jjMoveNfa(2, 2);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            return jjMoveNfa(2, 2);
        }
        switch (curChar) {
            case 'S':
                return jjMoveStringDfa4(active0, 0x10000L);
            case 'T':
                return jjMoveStringDfa4(active0, 0x8000L);
            case 's':
                return jjMoveStringDfa4(active0, 0x10000L);
            case 't':
                return jjMoveStringDfa4(active0, 0x8000L);
        }
        return jjMoveNfa(2, 3);
    }

    private int jjMoveStringDfa4(long old2, long active0) {
        if (((active0 &= old2)) == 0L) {
            return jjMoveNfa(2, 3);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            return jjMoveNfa(2, 3);
        }
        switch (curChar) {
            case 'A':
                return jjMoveStringDfa5(active0, 0x8000L);
            case 'T':
                return jjMoveStringDfa5(active0, 0x10000L);
            case 'a':
                return jjMoveStringDfa5(active0, 0x8000L);
            case 't':
                return jjMoveStringDfa5(active0, 0x10000L);
        }
        return jjMoveNfa(2, 4);
    }

    private int jjMoveStringDfa5(long old3, long active0) {
        if (((active0 &= old3)) == 0L) {
            return jjMoveNfa(2, 4);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            return jjMoveNfa(2, 4);
        }
        switch (curChar) {
            case 'I':
                return jjMoveStringDfa6(active0, 0x8000L);
            case 'S':
                // EXISTS completes at six characters, matchedPos 5.
                if ((active0 & 0x10000L) != 0L) {
                    matchedKind = 16;
                    matchedPos = 5;
                }
                break;
            case 'i':
                return jjMoveStringDfa6(active0, 0x8000L);
            case 's':
                if ((active0 & 0x10000L) != 0L) {
                    matchedKind = 16;
                    matchedPos = 5;
                }
                break;
        }
        return jjMoveNfa(2, 5);
    }

    private int jjMoveStringDfa6(long old4, long active0) {
        if (((active0 &= old4)) == 0L) {
            return jjMoveNfa(2, 5);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            return jjMoveNfa(2, 5);
        }
        switch (curChar) {
            case 'N':
                return jjMoveStringDfa7(active0, 0x8000L);
            case 'n':
                return jjMoveStringDfa7(active0, 0x8000L);
        }
        return jjMoveNfa(2, 6);
    }

    // Last step for CONTAINS: 'S' completes it at eight characters, matchedPos 7; whatever follows
    // is judged by the NFA pass.
    private int jjMoveStringDfa7(long old5, long active0) {
        if (((active0 &= old5)) == 0L) {
            return jjMoveNfa(2, 6);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            return jjMoveNfa(2, 6);
        }
        switch (curChar) {
            case 'S':
                if ((active0 & 0x8000L) != 0L) {
                    matchedKind = 15;
                    matchedPos = 7;
                }
                break;
            case 's':
                if ((active0 & 0x8000L) != 0L) {
                    matchedKind = 15;
                    matchedPos = 7;
                }
                break;
        }
        return jjMoveNfa(2, 7);
    }

    static final long[] bitVec0 = {
            0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL
    };
    static final long[] bitVec1 = {
            0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL
    };

    /**
     * Move using NFA with state.
     *
     * @param state starting state
     * @param pos position to scan
     * @return position move
     */
    private int jjMoveNfa(int state, int pos) {
        // The DFA's best match is saved so it can be restored if the NFA finds nothing longer.
        int savedKind = this.matchedKind;
        int savedPos = this.matchedPos;
        int seenUpto;
        // Rewinds over the pos + 1 characters already read for this token so the NFA rescans from
        // its first character; seenUpto remembers how far input had been consumed.
        inputStream.backup(seenUpto = pos + 1);
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            throw new Error("Internal Error");
        }
        int curPos = 0;
        int startsAt = 0;
        // The single start state sits at stateSet[0] and i counts down to startsAt, while
        // stateCount points into the upper half where next-round states collect.
        this.stateCount = 5;
        int i = 1;
        stateSet[0] = state;
        // Sentinel meaning no accepting state was reached on this character; each accepting branch
        // only lowers kind, so on one character the smallest kind number wins.
        int kind = 0x7fffffff;
        do {
            // round increments once per character; just before it would overflow, all stamps are
            // reset so a stale stamp cannot equal the new round.
            if (++round == 0x7fffffff) {
                resetRounds();
            }
            // Characters below 64 test bit 1 << curChar against each state's mask; 64 to 127 use
            // curChar & 63, so the masks in that branch cover the upper 64 codes.
            if (curChar < 64) {
                long l = ((long) 1) << curChar;
                do {
                    switch (stateSet[--i]) {
                        case 2:
                            if ((0x3ffec2000000000L & l) != 0L) {
                                if (kind > 27) {
                                    kind = 27;
                                }
                                addState(1);
                            } else if (curChar == 34) {
                                addStatePair(3, 4);
                            }
                            if ((0x3ffe00000000000L & l) == 0L) {
                                break;
                            }
                            if (kind > 26) {
                                kind = 26;
                            }
                            addState(0);
                            break;
                        case 3:
                            if ((~0x400002400L & l) == 0L) {
                                break;
                            }
                            addStatePair(3, 4);
                            break;
                        case 0:
                            if ((0x3ffe00000000000L & l) == 0L) {
                                break;
                            }
                            if (kind > 26) {
                                kind = 26;
                            }
                            addState(0);
                            break;
                        case 1:
                            if ((0x3ffec2000000000L & l) == 0L) {
                                break;
                            }
                            if (kind > 27) {
                                kind = 27;
                            }
                            addState(1);
                            break;
                        case 4:
                            if (curChar == 34 && kind > 28) {
                                kind = 28;
                            }
                            break;
                    }
                } while (i != startsAt);
            } else if (curChar < 128) {
                long l = ((long) 1) << (curChar & 077);
                do {
                    switch (stateSet[--i]) {
                        case 2:
                            if ((0x17fffffe87fffffeL & l) != 0L) {
                                if (kind > 27) {
                                    kind = 27;
                                }
                                addState(1);
                            }
                            if ((0x7fffffe87fffffeL & l) == 0L) {
                                break;
                            }
                            if (kind > 26) {
                                kind = 26;
                            }
                            addState(0);
                            break;
                        case 3:
                            // Every character from 64 to 127 keeps state 3 alive, queuing
                            // nextStates entries 0 and 1, which are states 3 and 4.
                            addStates(0, 1);
                            break;
                        case 0:
                            if ((0x7fffffe87fffffeL & l) == 0L) {
                                break;
                            }
                            if (kind > 26) {
                                kind = 26;
                            }
                            addState(0);
                            break;
                        case 1:
                            if ((0x17fffffe87fffffeL & l) == 0L) {
                                break;
                            }
                            if (kind > 27) {
                                kind = 27;
                            }
                            addState(1);
                            break;
                    }
                } while (i != startsAt);
            } else {
                // Above 127 the character is split into a high byte plus word index and bit mask
                // so jjCanMove can look it up; only state 3 accepts such characters.
                int hiByte = curChar >> 8;
                int hiIndex = hiByte >> 6;
                long hiMask = ((long) 1) << (hiByte & 077);
                int loIndex = (curChar & 0xff) >> 6;
                long loMask = ((long) 1) << (curChar & 077);
                do {
                    switch (stateSet[--i]) {
                        case 3:
                            if (jjCanMove(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                addStates(0, 1);
                            }
                            break;
                    }
                } while (i != startsAt);
            }
            // An accepting state on this character means the match now ends at curPos, overriding
            // any shorter one; kind is reset for the next character.
            if (kind != 0x7fffffff) {
                this.matchedKind = kind;
                this.matchedPos = curPos;
                kind = 0x7fffffff;
            }
            curPos++;
            // Swaps halves and ends when nothing was queued. For example, with startsAt 0 and two
            // states queued at 5 and 6, i becomes 7, stateCount 0 and startsAt 5; 7 differs from
            // 5, so the next round steps indices 6 down to 5.
            i = this.stateCount;
            this.stateCount = startsAt;
            if (i == (startsAt = 5 - startsAt)) {
                break;
            }
            try {
                curChar = inputStream.readChar();
            } catch (IOException e) {
                // End of input stops the scan, keeping whatever match was last recorded.
                break;
            }
        } while (true);
        // The NFA found a longer match than the DFA, so its result stands and curPos is how far it
        // read.
        if (this.matchedPos > savedPos) {
            return curPos;
        }

        // Otherwise the DFA may have read further than the NFA; the stream is advanced by seenUpto
        // minus curPos so its position agrees with the count returned, which getNextToken uses to
        // back up to the match end.
        int toRet = Math.max(curPos, seenUpto);

        if (curPos < toRet) {
            for (int remaining = toRet - Math.min(curPos, seenUpto); remaining-- > 0; ) {
                try {
                    curChar = inputStream.readChar();
                } catch (IOException e) {
                    throw new Error("Internal Error : Please send a bug report.");
                }
            }
        }

        // Restores the DFA match when the NFA's is shorter; on equal length the lower kind wins,
        // so a keyword beats an NFA match of kind 26 to 28 over the same characters.
        if (this.matchedPos < savedPos) {
            this.matchedKind = savedKind;
            this.matchedPos = savedPos;
        } else if (this.matchedPos == savedPos && this.matchedKind > savedKind) {
            this.matchedKind = savedKind;
        }

        // Trace of "IS ": the DFA records kind 17 at position 1; if the NFA also stops at position
        // 1 after reading the space, 17 is kept, 3 is returned, and getNextToken backs up one
        // character.
        return toRet;
    }

    /**
     * Token literal values.
     */
    public static final String[] tokenImage = {
            "", null, null, null, null, null, null, null, "=", "!=", ">", ">=", "<", "<=",
            null, null, null, null, null, "~=", "*=", "(", ")", "[", "]", ",", null, null, null
    };

    /**
     * Lexer state names.
     */
    public static final String[] lexStateNames = {
            "DEFAULT",
    };

    /**
     * Lex State array.
     */
    public static final int[] newLexState = {
           -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
    };
    /**
     * Kinds that getNextToken returns as tokens.
     */
    static final long[] bitVec2 = {
            0x1fffffe1L
    };
    static final long[] bitVec3 = {
            0x1eL
    };
    static final long[] bitVec4 = {
            0x0L
    };
    static final long[] bitVec5 = {
            0x0L
    };

    /**
     * Constructor.
     */
    public QueryTokenManager(CharStream stream) {

        // Only the stream is set here, so round and every stamp start at 0; the first round is 1,
        // which still differs from every stamp.
        this.inputStream = stream;
    }

    /**
     * Constructor.
     */
    public QueryTokenManager(CharStream stream, int lexState) {
        // setLexicalState throws for any state other than 0, after the stream has already been
        // set.
        setInput(stream);
        setLexicalState(lexState);
    }

    /**
     * Reinitialise with a new input stream.
     */
    public void setInput(CharStream stream) {

        // Clears match and state-machine bookkeeping so a new stream starts fresh; lexical state
        // returns to the default before any explicit state is applied.
        this.stateCount = 0;
        this.matchedPos = 0;
        this.lexicalState = defaultLexState;
        this.inputStream = stream;
        resetRounds();
    }

    private void resetRounds() {
        // round starts above the stamp value held in rounds, so no state looks already queued in
        // the rounds that follow.
        this.round = 0x80000001;
        for (int i = 5; i-- > 0; ) {
            rounds[i] = 0x80000000;
        }
    }

    /**
     * Reinitialise with a new input stream and lexical state.
     */
    public void setInput(CharStream stream, int lexState) {
        setInput(stream);

        setLexicalState(lexState);
    }

    /**
     * Set lexical state.
     */
    public void setLexicalState(int lexState) {
        // Only state 0 exists, matching the single entry in lexStateNames; any other value throws
        // and leaves lexicalState as it was.
        if (lexState < 1 && lexState >= 0) {
            this.lexicalState = lexState;
            return;
        }
        throw new ParseException3("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
    }

    int lexicalState = 0;
    int defaultLexState = 0;
    int matchedKind;
    int stateCount;

    /**
     * Input character stream.
     */
    protected CharStream inputStream;

    int round;
    int matchedPos;

    /**
     * Get the next Token.
     */
    public Token getNextToken() {
        do {
            try {
                // A failing beginToken is treated as end of input: a kind-0 token is built, with
                // matchedPos -1 marking that no character was consumed.
                curChar = inputStream.beginToken();
            } catch (Exception e) {
                matchedKind = 0;
                matchedPos = -1;
                return makeToken();
            }
            // Sentinel for no match; if it survives the dispatch, no rule matched the text at the
            // token start.
            matchedKind = 0x7fffffff;
            matchedPos = 0;
            int curPos = dispatchStartChar();
            if (matchedKind == 0x7fffffff) {
                int error_line = inputStream.endLine();
                int error_column = inputStream.endColumn();
                String error_after = null;
                boolean eofSeen = false;
                // Probes one character ahead to learn whether input has ended, undoing the probe
                // if it succeeds.
                try {
                    inputStream.readChar();
                    inputStream.backup(1);
                } catch (IOException e) {
                    eofSeen = true;
                    error_after = curPos <= 1 ? "" : inputStream.getImage();
                    // At end of input the error position moves just past the last character, or to
                    // the start of the next line if that character was a line break.
                    if (curChar == '\n' || curChar == '\r') {
                        error_line++;
                        error_column = 0;
                    } else {
                        error_column++;
                    }
                }
                if (!eofSeen) {
                    inputStream.backup(1);
                    error_after = curPos <= 1 ? "" : inputStream.getImage();
                }
                throw new ParseException3(eofSeen, lexicalState, error_line, error_column, error_after, curChar, 0);
            }
            // curPos counts characters read and matchedPos indexes the last one in the match; the
            // surplus is pushed back so the next token starts right after it, e.g. curPos 3 and
            // matchedPos 1 back up one.
            if (matchedPos + 1 < curPos) {
                inputStream.backup(curPos - matchedPos - 1);
            }
            // bitVec2 has bits 0 and 5 to 28 set, so whitespace kinds 1 to 4 fall through and the
            // loop starts a new token, while every other kind is returned.
            if ((bitVec2[matchedKind >> 6] & 1L << (matchedKind & 077)) != 0L) {
                return makeToken();
            }
        } while (true);
    }

    void applyTokenAction(Token token) {
    }

    /**
     * Accumulated image length.
     */
    private int tokenLength;
    private int currentLength;
    private final StringBuilder stringBuffer = new StringBuilder();
    private StringBuilder imageBuffer = stringBuffer;

    void updatePosition() {
        this.tokenLength += this.currentLength = this.matchedPos + 1;
    }

    void applyLexicalAction(Token matchedToken) {
        switch (matchedKind) {
        }
    }

    // State lists used by addStates: indices 0 and 1 yield states 3 and 4.
    static final int[] nextStates = {
            3, 4,
    };
    // Queues state p for the next character unless it was already queued this round.
    private void addState(int p) {
        if (this.rounds[p] != round) {
            stateSet[stateCount++] = p;
            this.rounds[p] = round;
        }
    }

    /**
     * Builds a token from the current match.
     */
    protected Token makeToken() {
        String finalImage;
        // Fixed tokens take their literal text from tokenImage; kinds with a null entry
        // (whitespace, keywords and kinds 26 to 28) use the matched text, so keywords keep the
        // case they were written in.
        String literalImage = tokenImage[matchedKind];
        if (literalImage == null) {
            finalImage = inputStream.getImage();
        } else {
            finalImage = literalImage;
        }
        int beginLine = inputStream.beginLine();
        int beginColumn = inputStream.beginColumn();
        int endLine = inputStream.endLine();
        int endColumn = inputStream.endColumn();
        Token token = Token.newToken(matchedKind, finalImage);
        token.beginLine = beginLine;
        token.endLine = endLine;
        token.beginColumn = beginColumn;
        token.endColumn = endColumn;
        return token;
    }

    // Decides whether a character above 127 is allowed: high byte 0 looks up the low bits in
    // bitVec1, and any other high byte looks up its own bit in bitVec0.
    private static final boolean jjCanMove(int hiByte, int hiIndex, int loIndex, long hiMask, long loMask) {
        switch (hiByte) {
            case 0:
                return ((bitVec1[loIndex] & loMask) != 0L);
            default:
                if ((bitVec0[hiIndex] & hiMask) != 0L) {
                    return true;
                }
                return false;
        }
    }

    // Pushes nextStates[start] through nextStates[end] inclusive, since the index is compared
    // before it is incremented.
    private void addStates(int start, int end) {
        do {
            stateSet[stateCount++] = nextStates[start];
        } while (start++ != end);
    }

    private void addStatePair(int state1, int state2) {
        addState(state1);
        addState(state2);
    }
}
