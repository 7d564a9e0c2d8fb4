package search;

/**
 * What a reservation search matches on: a customer, a resource (service), a group or a text.
 */
public enum SearchMode {
	BY_USER, BY_SERVICE, BY_GROUP, BY_TEXT
}
