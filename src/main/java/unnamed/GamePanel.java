package unnamed;
import javax.microedition.lcdui.Graphics;
public class GamePanel { public GamePanel(int w,int h){} public void open(String s){} public boolean isOpen(){return false;} public void advance(){} public void draw(Graphics g){} public void handleKey(int k){} public boolean isReady(){return false;} public void setArgs(Object[] a){} public void loadData(byte[] d){} }
