package unnamed;
import javax.microedition.lcdui.Graphics;
public class Backdrop { public static int mode; public int imageCount; public Backdrop(int id){} public static void setGraphics(Graphics g){} public void drawFrame(int f,int x,int y,int fl){} public void drawAnimFrame(int a,int f,int x,int y,int fl){} public int getFrameCount(int a){return 1;} public void reset(){} public void release(){} }
