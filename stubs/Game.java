/*
 * Stand-in for the handset's item-purchase service. Nothing is ever bought here: isPurchased
 * answers false for every item, so the save-slot labels show the price texts. Saving and
 * loading never ask it.
 */
public class Game {
	public static String[] priceTexts = { "1 (0.99)", "2 (0.99)", "3 (0.99)" };

	public static boolean isPurchased(int item) {
		return false;
	}
}
