package j;

/** What a review request yields, to launch the review flow with (ReviewInfo). */
public abstract class TaskResult {
}
