package org.norbenex.jpa;

import javax.persistence.Entity;

/**
 * A caller's content, enhanced by the DataNucleus enhancer at build time.
 */
@Entity
public class Note extends JpaContent {

    /**
     * The only field Note adds to what JpaContent maps.
     */
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
