package unnamed;
public class Text { public Text(String s){} public Text(int c, Object f){} public Object getFont(){return null;} public void clear(){} public Text append(Text t){return this;} public Text append(String s){return this;} public Text append(int n){return this;} public Text concat(Text t){return this;} public Text format(String s){return this;} }
