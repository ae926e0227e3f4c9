/*
 * Interface for anything that supplies a text string on request.
 */
package unnamed;

public interface TextSource {
	
	String getText();

}
