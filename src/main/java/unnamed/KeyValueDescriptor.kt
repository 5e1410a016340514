/*
 * Serial descriptor for key-value collections, built from a name plus a key descriptor and a value
 * descriptor.
 */
package unnamed

import kotlinx.serialization.descriptors.SerialDescriptor

internal class KeyValueDescriptor(name: String, keyDescriptor: SerialDescriptor, valueDescriptor: SerialDescriptor) :
    CollectionLikeDescriptor(name, keyDescriptor, valueDescriptor)
