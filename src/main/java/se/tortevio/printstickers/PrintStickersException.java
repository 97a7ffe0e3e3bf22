/*
 * Checked exception that carries only a message.
 */
package se.tortevio.printstickers;

public class PrintStickersException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public PrintStickersException(String msg){
		super(msg);
	}
}
