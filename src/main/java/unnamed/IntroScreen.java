package unnamed;
public class IntroScreen {}
