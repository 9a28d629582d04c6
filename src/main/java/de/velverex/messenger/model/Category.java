package de.velverex.messenger.model;

/**
 * view type and category id
 */
public enum Category {
    /**
     * Ordinals follow this order, so reordering changes any value derived from them.
     */
    PHOTOS, ABOUTME, PERSONALSTATEMENT;
}
