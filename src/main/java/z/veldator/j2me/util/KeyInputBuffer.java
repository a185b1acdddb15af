/*
 * Collects key events into a ring of 60 entries, each holding a kind (0 for press, 1 for release)
 * and a character, which a reader drains one at a time with nextKey. keyPressed and keyReleased
 * turn key codes into characters and enqueue them. In multi-tap mode, presses go instead through
 * handleKey, which appends digits or per-key letter groups to inputBuffer and queues only other
 * keys. The letter groups come from a '^'-separated string parsed at construction. Public methods
 * are synchronized, so producer and consumer threads see the ring positions consistently.
 */
package z.veldator.j2me.util;

import veldator.template.Mid;
import veldator.template.GameCanvas;

public final class KeyInputBuffer {
    /**
     * Indexed 0..25 by keyToLetter, and entries missing from the source string become empty
     * arrays.
     */
    private char[][] keyLetters;
    /**
     * pendingKind and pendingChar hold the kind and character of the entry nextKey returned last.
     */
    public byte pendingKind;
    public char pendingChar;
    public boolean pressEnabled = true;
    public boolean releaseEnabled = true;
    public boolean hasPending = false;
    public StringBuffer inputBuffer;
    /**
     * Both positions wrap to 0 at the array length. When they are equal, hasPending rather than
     * the positions decides whether entries remain.
     */
    private short readPos;
    private short writePos;
    private byte[] kinds;
    private char[] chars;
    private boolean multiTapMode = false;
    private int maxLength = 0;

    public KeyInputBuffer(String letters) {
        this.init(letters);
    }

    private void init(String letters) {
        char[][] keyLetters = new char[26][];
        // The loop reads 26 parts of the split result, so it must supply at least that many.
        String[] letterList = GameCanvas.splitString(letters, '^');

        int i;
        for(i = 0; i < keyLetters.length; ++i) {
            if (letterList[i] != null) {
                keyLetters[i] = new char[letterList[i].length()];

                for(int j = 0; j < letterList[i].length(); ++j) {
                    keyLetters[i][j] = letterList[i].charAt(j);
                }
            } else {
                keyLetters[i] = new char[0];
            }
        }

        this.setup(keyLetters, 60);
        this.multiTapMode = false;
        this.inputBuffer = null;
    }

    /**
     * Discards unread entries by moving the reader up to the writer.
     */
    public final synchronized void clear() {
        this.readPos = this.writePos;
        this.hasPending = false;
    }

    private void setup(char[][] letters, int bufferSize) {
        this.keyLetters = letters;
        this.writePos = 0;
        this.readPos = 0;
        this.kinds = new byte[bufferSize];
        this.chars = new char[bufferSize];
        this.hasPending = false;
    }

    /**
     * Returns '\b' when nothing is queued, so callers must treat '\b' as no key. Otherwise the
     * oldest entry is removed and also copied to pendingKind and pendingChar.
     */
    public final synchronized char nextKey() {
        if (!this.hasPending) {
            return '\b';
        } else {
            this.pendingKind = this.kinds[this.readPos];
            this.pendingChar = this.chars[this.readPos];
            this.advanceRead();
            return this.pendingChar;
        }
    }

    private void advanceRead() {
        ++this.readPos;
        if (this.readPos == this.chars.length) {
            this.readPos = 0;
        }

        // Once the last unread entry is taken the positions meet and hasPending turns false.
        this.hasPending = this.readPos != this.writePos;
    }

    public final synchronized void keyPressed(int keyCode) {
        if (!this.pressEnabled) {
            return;
        }

        if (this.multiTapMode) {
            this.handleKey(keyCode);
            return;
        }

        int digit;
        char ch;
        // Digit codes map through the table string: 0..9 to themselves, 10 to '*' and 11 to '#'.
        // Example: code 53 gives 5 and enqueues '5'. Other codes fall back to Mid.keyToChar, where
        // '\b' means no character and the key is dropped.
        if ((digit = keyToDigit(keyCode)) != -1) {
            ch = "0123456789*#".charAt(digit);
        } else if ((ch = Mid.keyToChar(keyCode)) == '\b') {
            return;
        }

        this.enqueue((byte) 0, ch);
    }

    public final synchronized void keyReleased(int keyCode) {
        // Releases are ignored entirely in multi-tap mode.
        if (!this.releaseEnabled || this.multiTapMode) {
            return;
        }

        int digit;
        char ch;
        if ((digit = keyToDigit(keyCode)) != -1) {
            ch = "0123456789*#".charAt(digit);
        } else if ((ch = Mid.keyToChar(keyCode)) == '\b') {
            return;
        }

        this.enqueue((byte) 1, ch);
    }

    /**
     * Digit codes are checked first, so a code matching both tables counts as a digit. A letter
     * appends its whole group from keyLetters.
     */
    private synchronized void handleKey(int keyCode) {
        int digit;
        if ((digit = keyToDigit(keyCode)) != -1) {
            this.appendDigit(digit);
        } else if (keyToLetter(keyCode) != -1) {
            this.appendLetter(keyToLetter(keyCode));
        } else {
            char keyCh;
            if ((keyCh = Mid.keyToChar(keyCode)) != '\b') {
                this.enqueue((byte)0, keyCh);
            }
        }

    }

    private void appendLetter(int index) {
        if (index >= 0 && index < this.keyLetters.length) {
            // When the buffer is at maxLength, the character at maxLength - 1 is deleted before
            // appending, so the last slot is replaced.
            if (this.inputBuffer.length() >= this.maxLength) {
                this.inputBuffer.deleteCharAt(this.maxLength - 1);
            }

            this.inputBuffer.append(this.keyLetters[index]);
        }
    }

    private void appendDigit(int digit) {
        if (digit >= 0 && digit <= 9) {
            if (this.inputBuffer.length() >= this.maxLength) {
                this.inputBuffer.deleteCharAt(this.maxLength - 1);
            }

            // StringBuffer.append(int) adds decimal text, one character for 0..9, so the values 10
            // and 11 never reach it.
            this.inputBuffer.append(digit);
        }
    }

    private static int keyToDigit(int keyCode) {
        switch (keyCode) {
            case 48:
            case 109:
                return 0;
            case 49:
            case 114:
                return 1;
            case 50:
            case 116:
                return 2;
            case 51:
            case 121:
                return 3;
            case 52:
            case 102:
                return 4;
            case 53:
            case 103:
                return 5;
            case 54:
            case 104:
                return 6;
            case 55:
            case 118:
                return 7;
            case 56:
            case 98:
                return 8;
            case 57:
            case 110:
                return 9;
            case 35:
            case 106:
                return 11;
            case 42:
            case 117:
                return 10;
            default:
                return -1;
        }
    }

    private static int keyToLetter(int keyCode) {
        // Maps codes 97..122 to 0..25, so 99 gives 2; any other code gives -1.
        return keyCode >= 97 && keyCode <= 122 ? keyCode - 97 : -1;
    }

    /**
     * Writes at writePos, wraps it at the array length and marks the ring non-empty. Every caller
     * already holds the object lock.
     */
    private void enqueue(byte kind, char ch) {
        this.kinds[this.writePos] = kind;
        this.chars[this.writePos] = ch;
        ++this.writePos;
        if (this.writePos == this.chars.length) {
            this.writePos = 0;
        }

        this.hasPending = true;
    }
}
