package unnamed;
import javax.microedition.lcdui.Image;
public class DataReader { public DataReader(int id) throws java.io.IOException{} public int read() throws java.io.IOException{return 0;} public int readInt() throws java.io.IOException{return 0;} public short readShort() throws java.io.IOException{return 0;} public void skipRecord() throws java.io.IOException{} public int available() throws java.io.IOException{return 0;} public void close(){}
 public static byte[] readBytes(int id){return null;} public static Image loadBitmap(int id){return null;} public static Image[] loadBitmaps(int id,int[] v){return null;} public static void releaseAll(){} }
