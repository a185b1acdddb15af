/*
 * Holds one mutable record of position, animation, lives, facing and a pending event, read and
 * written only through its getters and setters. No setter checks or clamps its argument, so any
 * int, including negative lives, is stored as given.
 */
package veldator.template;

public final class GameState {

    private int animation = 0;
    /**
     * Starts at -1 rather than 0, while y starts at 0.
     */
    private int x = -1;
    private int y = 0;
    private int lives = 0;
    private boolean flipped = false;
    /**
     * Starts at -1, while eventX and eventY have no initializer and start at 0.
     */
    private int eventId = -1;
    private int eventX;
    private int eventY;
    /**
     * Has no initializer, so it starts at 0.
     */
    private int frame;

    public final int getAnimation() {
        return animation;
    }

    public final void setAnimation(int animation) {
        this.animation = animation;
    }

    public final boolean isFlipped() {
        return flipped;
    }

    public final void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public final int getY() {
        return y;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getLives() {
        return lives;
    }

    public final void setLives(int lives) {
        this.lives = lives;
    }

    public final int getX() {
        return x;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final int getFrame() {
        return frame;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    public final int getEventId() {
        return eventId;
    }

    public final void setEventId(int eventId) {
        this.eventId = eventId;
    }

      

    public final void setEventX(int eventX) {
        this.eventX = eventX;
    }

    public final int getEventX() {
        return eventX;
    }

    public final void setEventY(int eventY) {
        this.eventY = eventY;
    }

    public final int getEventY() {
        return eventY;
    }

  

}
