package com.talsadex.snake;

/**
 * One entry of the high-score list, as the database stores it under "scores".
 */
public class Score {

    private String name;
    private int score;

    // The database builds a Score through this constructor when it reads one back.
    public Score() {
    }

    public Score(String name, int score) {
        this.name = name;
        this.score = score;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }
}
