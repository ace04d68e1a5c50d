// Missing from the first commit; written from its only caller (PublishOptions.toPublisher): a
// publisher bound to the options it was made from.
package com.tuya.smart.common;

/**
 * Publisher that only keeps the PublishOptions it was built from, in a final package-visible
 * field.
 */
public class PublisherImpl implements Publisher {
    final PublishOptions options;

    public PublisherImpl(PublishOptions options) {
        this.options = options;
    }
}
