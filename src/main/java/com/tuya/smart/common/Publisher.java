// Missing from the first commit; written from its only caller (PublishOptions.toPublisher).
package com.tuya.smart.common;

/**
 * Empty marker type for publishers; PublisherImpl is the shown implementation.
 */
public interface Publisher {
}
