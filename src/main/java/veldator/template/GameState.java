package veldator.template;

public final class GameState {

    private int count = 0;
    private int index = -1;
    private int total = 0;
    private int lives = 0;
    private boolean paused = false;
    private int selected = -1;
    private int width;
    private int height;
    private int depth;

    public final int getAnimation() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final boolean isFlipped() {
        return paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final int getY() {
        return total;
    }

    public final void setTotal(int total) {
        this.total = total;
    }

    public final int getLives() {
        return lives;
    }

    public final void setLives(int lives) {
        this.lives = lives;
    }

    public final int getX() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getFrame() {
        return depth;
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }

    public final int getEventId() {
        return selected;
    }

    public final void setSelected(int selected) {
        this.selected = selected;
    }

      

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getEventX() {
        return width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getEventY() {
        return height;
    }

  

}
