/* Included only where its web resource's condition passes. */
