import javax.microedition.lcdui.Graphics;

// What GameMenu drives while a game runs: the scene it shows in place of a menu.
public interface Screen {
    void render(Graphics g);

    void update(int delta);

    void step(int stage);

    void finish();

    void release();
}
