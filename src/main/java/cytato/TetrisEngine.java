/*
 * Holds the state of a Tetris game: a 22×10 board, the current piece's matrix and position, the
 * next piece type, score, lines, level and a game-over flag. Pieces come from a shuffled bag of
 * seven types. Callers move and rotate the piece, call step on each gravity tick spaced by
 * interval(), or call drop. Both step and drop lock the piece when it cannot fall. Locking writes
 * the piece into the board, clears full rows, updates the score, and then spawns the next piece or
 * sets over.
 */
package cytato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Логика тетриса без ввода и отрисовки; Random можно передать снаружи для воспроизводимой последовательности фигур. */
final class TetrisEngine {
    /**
     * Each cell value is the shape's index plus one, so the board stores type + 1 and 0 means
     * empty.
     */
    static final int[][][] SHAPES = {
            {{0,0,0,0},{1,1,1,1},{0,0,0,0},{0,0,0,0}}, {{2,0,0},{2,2,2},{0,0,0}},
            {{0,0,3},{3,3,3},{0,0,0}}, {{4,4},{4,4}}, {{0,5,5},{5,5,0},{0,0,0}},
            {{0,6,0},{6,6,6},{0,0,0}}, {{7,7,0},{0,7,7},{0,0,0}}};

    final Random random;
    final List<Integer> bag = new ArrayList<>();
    int[][] board, matrix;
    int type, next, x, y, score, lines, level;
    boolean over;

    TetrisEngine() { this(new Random()); }

    TetrisEngine(Random random) { this.random = random; reset(); }

    /**
     * next is filled before spawn because spawn moves next into type.
     */
    void reset() { board = new int[22][10]; bag.clear(); score = lines = 0; level = 1; over = false; next = take(); spawn(); }

    int take() {
        // Refills only when empty, so each of the seven types comes exactly once in every seven
        // pieces.
        if (bag.isEmpty()) { for (int i = 0; i < 7; ++i) bag.add(i); Collections.shuffle(bag, random); }
        return bag.remove(bag.size() - 1);
    }

    void spawn() {
        // Centres the piece horizontally: 4-wide and 3-wide matrices start at column 3, and the
        // 2×2 at column 4.
        type = next; next = take(); matrix = copy(SHAPES[type]); x = (10 - matrix.length) / 2; y = 0;
        if (collides(matrix, x, y)) over = true;
    }

    static int[][] copy(int[][] shape) { return Arrays.stream(shape).map(int[]::clone).toArray(int[][]::new); }

    boolean collides(int[][] shape, int px, int py) {
        for (int r = 0; r < shape.length; ++r) for (int c = 0; c < shape[r].length; ++c) if (shape[r][c] != 0) {
            int bx = px + c, by = py + r;
            // Cells above the board (by < 0) are checked only against the side walls.
            if (bx < 0 || bx >= 10 || by >= 22 || by >= 0 && board[by][bx] != 0) return true;
        }
        return false;
    }

    boolean move(int dx, int dy) { if (over || collides(matrix, x + dx, y + dy)) return false; x += dx; y += dy; return true; }

    boolean rotate(int direction) {
        // Type 3 is the 2×2 square, which looks the same after any rotation.
        if (over || type == 3) return false;
        int n = matrix.length; int[][] next = new int[n][n];
        // A positive direction rotates clockwise by reading from the transposed, row-reversed
        // matrix.
        for (int r = 0; r < n; ++r) for (int c = 0; c < n; ++c) next[r][c] = direction > 0 ? matrix[n - 1 - c][r] : matrix[c][n - 1 - r];
        // Tries the piece in place, then one and two columns to each side, then one row up and two
        // rows up; y grows downward, so -1 moves up.
        for (int[] kick : new int[][]{{0,0},{-1,0},{1,0},{-2,0},{2,0},{0,-1},{-1,-1},{1,-1},{0,-2}}) if (!collides(next, x + kick[0], y + kick[1])) {
            matrix = next; x += kick[0]; y += kick[1]; return true;
        }
        return false;
    }

    int ghostY() { int result = y; while (!collides(matrix, x, result + 1)) ++result; return result; }

    /**
     * Passing true adds one point per row fallen, as a soft drop.
     */
    void step(boolean score) { if (over) return; if (move(0, 1)) { if (score) ++this.score; } else lock(); }

    /**
     * A hard drop scores two points per row, so falling 5 rows adds 10.
     */
    void drop() { if (over) return; score += (ghostY() - y) * 2; y = ghostY(); lock(); }

    void lock() {
        boolean overflow = false;
        for (int r = 0; r < matrix.length; ++r) for (int c = 0; c < matrix[r].length; ++c) if (matrix[r][c] != 0) {
            if (y + r < 0) overflow = true; else board[y + r][x + c] = matrix[r][c];
        }
        int cleared = 0;
        // After the rows above shift down, ++r cancels the loop's decrement so the same row index
        // is checked again.
        for (int r = 21; r >= 0; --r) {
            boolean full = true; for (int cell : board[r]) full &= cell != 0;
            if (!full) continue;
            for (int row = r; row > 0; --row) board[row] = board[row - 1];
            board[0] = new int[10]; ++cleared; ++r;
        }
        // The score uses the level from before these lines are added; clearing 2 lines at level 2
        // gives 300 × 2 = 600.
        score += new int[]{0,100,300,500,800}[cleared] * level; lines += cleared; level = 1 + lines / 10;
        // Any filled cell in the top two rows ends the game instead of spawning a new piece.
        if (overflow || Arrays.stream(board[0]).anyMatch(cell -> cell != 0) || Arrays.stream(board[1]).anyMatch(cell -> cell != 0)) over = true; else spawn();
    }

    /**
     * The interval is 0.8 s at level 1 and 0.656 s at level 2, and stays at the 0.08 s floor from
     * level 13 onward.
     */
    float interval() { return Math.max(0.08f, 0.8f * (float) Math.pow(0.82, level - 1)); }
}
