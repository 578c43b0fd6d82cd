/*
 * Checks that giving a card a product with null art sets its picture to null instead of keeping
 * the earlier product's picture.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.SpriteIcon;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

class ProductCardComponentTest {
    @Test
    void aProductWithoutArtClearsThePreviousProductsPicture() {
        Product scroll = Product.of("scroll", "Fireball scroll", Picture.of(SpriteIcon.item("paper")), 5);
        ProductCardComponent card = new ProductCardComponent(new Box("card", 0, 0, 80, 92), scroll, null);

        // The card was built with a product that had a picture, so a stale value would show here.
        card.product(Product.of("bread", "Bread", null, 1));

        assertNull(card.picture());
    }
}
