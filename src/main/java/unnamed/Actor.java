package unnamed;
import javax.microedition.lcdui.Graphics;
public class Actor {
 public int type, index, posX, posY, flags, health, layer, animation, velocityX, velocityY, hitsTaken;
 public byte[] stats; public int[] params, bounds, pathCosts; public short[] pathNodes; public byte action; public long timer; public boolean selected, highlighted;
 public static Actor chosen, targetMarker; public static boolean targeting, busy, infoShown, animationRunning, actionInProgress, menuLocked, turnInProgress, aimLocked, charging, fastMode, replaying, restarting, resuming, locked, blocked, inputLocked, groupAction, cameraLocked, moving, attacking, menuShown, moved, ready;
 public static int targetX, targetY, theme, secondaryType, slotCount, wind, direction, eventFlags, globalFlags, chargePower, chargeAngle, chargeTicks, phase, counter, tickCount, hoverIndex; public static long actionTimer; public static int[] trackedIds;
 public Actor(int i){}
 public void reset(){} public void onSpawn(){} public void init(int a,int b,int c){} public void load(DataReader r,int c){} public void update(){} public void paint(Graphics g){}
 public boolean isDead(){return false;} public void setAction(byte b){} public void performAction(){} public int actionLimit(){return 0;} public boolean useCommand(byte b){return false;} public boolean useSpecial(byte b){return false;} public int rank(){return 0;}
 public void showDetails(){} public boolean canHighlight(){return false;} public void setAnimation(int a){} public boolean animationFinished(){return false;} public boolean moveToward(Actor p,int x,int y){return false;} public boolean canPlaceAt(Actor p,int x,int y){return false;}
 public boolean collidesAt(int x,int y){return false;} public int findGroundY(int x,int y,boolean b){return 0;} public void setPosition(int x,int y){} public void setTeam(int t){} public void setMode(int m){} public void setPose(byte b){} public void setFrame(int f){} public void setVelocity(int a,int b){}
 public void applyEffect(int a,int b){} public void applyEffect(byte b){} public void signal(byte b){} public int centerY(){return 0;} public boolean isIdle(){return false;} public void raiseFlag(int f){} public void destroy(){}
 public static int frameFor(int a,int b){return 0;} public static void resetAll(){} public static void clearAll(){} public static void resetPractice(){} public static void clearEffects(){} public static void resetInput(){} public static void updateTargets(){}
 public static boolean isActiveState(byte b){return false;} public static boolean areHostile(byte a,byte b){return false;} public static void spawnEffect(int a,int b,int c,int d,byte e,boolean f){} public static void drawTarget(int a,int b,int c,int d){}
}
