/*
 * Empty class marked with Guice's Singleton annotation, holding no members.
 */
package unnamed;

import com.google.inject.Singleton;

@Singleton
public class CameraModule {

}
