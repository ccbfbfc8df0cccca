package unnamed;

/**
 * Owner of ContactId entries (ContactId keeps a reference to it). No member of it is used in
 * the application, and nothing creates a ContactId.
 */
class ColorPalette {
}
