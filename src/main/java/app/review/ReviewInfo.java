package app.review;

/**
 * What a review request yields, to launch the review flow with. Play review's own ReviewInfo keeps
 * its members package-private, so the flow here has this one.
 */
public abstract class ReviewInfo {
}
