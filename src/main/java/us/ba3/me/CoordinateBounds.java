package us.ba3.me;

/**
 * The geographic bounds of a tile request. The engine fills it; this library reads none of it.
 */
public class CoordinateBounds {
}
