package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class NameEntryScreen
extends GameScreen3
implements GameData, Host
{
	private MenuItem	upArrow,
				downArrow,
				leftArrow,
				rightArrow;
	private String		alphabet	= " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static char[]	letters;
	private int[]		letterIndices;
	private int		cursor		= 0,
				letterIndex	= 0,
				rowOffset	= 0;
	private boolean		nameTaken	= false;
	private Vector		existingNames,
				hintLines;


	//the host is passed on so this screen can send requests to it
	public NameEntryScreen( Host host )
	{
		// Six fixed letter slots; letters is static so getEnteredName can read the last name after
		// this screen is gone, and each new screen replaces it.
		super( 15, host );
		
		letters = new char[ 6 ];
		letterIndices = new int[ 6 ];
	}

	
	public final void paint( Graphics g )
	{
		super.paint( g );
		// Slots are spread across 100 pixels starting at x 38; with six slots and a 10 pixel "W",
		// gap is (100 - 60) / 5 = 8.
		int	charWidth	= BitmapFont.getInstance( -1 ).measureWidth( "W", 0 ),
			gap		= ( 100 - charWidth * letters.length ) / ( letters.length - 1 ),
			x		= 38 + charWidth / 2,
			y		= 58 + ( rowOffset - BitmapFont.getInstance( -1 ).getHeight( 0 ) ) / 2
				  	+ BitmapFont.getInstance( -1 ).getHeight( 0 );
		
		// Each slot is drawn centred on x and then steps by one character plus the gap, the same
		// step the arrows use.
		for ( int i = 0; i < letters.length; i++ ) {
			BitmapFont.getInstance( -1 ).drawText( g, 0, "" + letters[ i ], x, y, 0 );
			x += charWidth + gap;
		}
		
		if ( upArrow != null )
			upArrow.paint( g );
		if ( downArrow != null )
			downArrow.paint( g );
		if ( leftArrow != null )
			leftArrow.paint( g );
		if ( rightArrow != null )
			rightArrow.paint( g );
		
		// The hint only shows while the spelled name matches a stored one, and each line is placed
		// four thirds of a line height below the last.
		if ( nameTaken ) {
			int	lineHeight	= BitmapFont.getInstance( -1 ).getHeight( 1 ),
				hintY		= lineHeight + 80;
			for ( int i = 0; i < hintLines.size(); i++ )
				BitmapFont.getInstance( -1 ).drawText( g, 1, ( String ) hintLines.elementAt( i ),
											 88, hintY + ( i + 2 ) * ( ( lineHeight << 2 ) / 3 ), 0 );
		}
	}


	public final void setRowOffset( int offset )
	{
		rowOffset = offset;
	}	


	/**
	 * Must be called before reset or any key handling, since those use these buttons without null
	 * checks.
	 */
	public final void attachWidgets( MenuItem upArrow, MenuItem downArrow, MenuItem leftArrow, MenuItem rightArrow )
	{
		int	charWidth	= BitmapFont.getInstance( -1 ).measureWidth( "W", 0 ),
			x		= 38 + charWidth / 2,
			y		= 58;
		
		this.leftArrow	= leftArrow;
		this.leftArrow.listener = this;
		this.leftArrow.parent = this;
		this.leftArrow.frameLocked = true;
		this.leftArrow.setFrameIndex( 0 );

		this.rightArrow	= rightArrow;
		this.rightArrow.listener = this;
		this.rightArrow.parent = this;
		this.rightArrow.frameLocked = true;
		this.rightArrow.setFrameIndex( 0 );

		this.upArrow	= upArrow;
		this.upArrow.listener = this;
		this.upArrow.parent = this;
		this.upArrow.frameLocked = true;
		this.upArrow.setFrameIndex( 0 );
		// The up arrow sits above the letter row and the down arrow below it by rowOffset, so
		// setRowOffset should come first.
		this.upArrow.setPosition( x - upArrow.frameWidth / 2, y - upArrow.frameHeight );
		
		this.downArrow	= downArrow;
		this.downArrow.listener = this;
		this.downArrow.parent = this;
		this.downArrow.frameLocked = true;
		this.downArrow.setFrameIndex( 0 );
		this.downArrow.setPosition( x - upArrow.frameWidth / 2, y + rowOffset );
	}
	

	/**
	 * OK (widget 2) is skipped when the name is blank or already stored, so it can only confirm a
	 * new, non-empty name.
	 */
	private void validateName()
	{
		nameTaken = false;
		// Trimming drops leading and trailing spaces, so a name with blank slots compares equal to
		// the stored name.
		String name = new String( letters ).trim();

		for ( int i = 0; i < existingNames.size(); i++ ) {
			if ( (  ( String ) existingNames.elementAt( i ) ).equals( name ) ) {
				nameTaken = true;
			}
		}
		
		if ( name.equals( "" ) ) {
			( ( MenuItem ) getChild( 2 ) ).skipped = true;
		} else {
			( ( MenuItem ) getChild( 2 ) ).skipped = nameTaken;
		}
	}


	//id = the id of this screen (the arrows' parent), command = the id of the arrow that was pushed
	public final void applyChoice( int id, int command )
	{
		switch( command ) {
			case 2:
				// Wraps forward through the 27 characters, index 26 going back to 0 (space).
				letterIndex = ++letterIndex % alphabet.length();
				letters[ cursor ] = alphabet.charAt( letterIndex );
				letterIndices[ cursor ] = letterIndex;

				break;
			case 3:
				// Adding length minus one steps back without a negative remainder: 0 + 26 = 26,
				// which is "Z".
				letterIndex += alphabet.length() - 1;
				letterIndex %= alphabet.length();
				letters[ cursor ] = alphabet.charAt( letterIndex );
				letterIndices[ cursor ] = letterIndex;
				
				break;
			case 4:
				int	charWidth	= BitmapFont.getInstance( -1 ).measureWidth( "W", 0 ),
					gap		= ( 100 - charWidth * letters.length ) / ( letters.length - 1 ),
					x		= 38 + charWidth / 2;
				
				// Moving the cursor restores that slot's saved index so up and down continue from
				// the letter already chosen there.
				if ( cursor > 0 ) {
					--cursor;
					letterIndex = letterIndices[ cursor ];
					letters[ cursor ] = alphabet.charAt( letterIndex );
					upArrow.setPosition( x + ( charWidth + gap ) * cursor - upArrow.frameWidth / 2, 58 - upArrow.frameHeight );
					downArrow.setPosition( x + ( charWidth + gap ) * cursor - downArrow.frameWidth / 2, 58 + rowOffset );
				}
				
				break;
			case 5:
				charWidth	= BitmapFont.getInstance( -1 ).measureWidth( "W", 0 );
				gap		= ( 100 - charWidth * letters.length ) / ( letters.length - 1 );
				x		= 38 + charWidth / 2;
				
				if ( cursor < letters.length - 1 ) {
					++cursor;
					letterIndex = letterIndices[ cursor ];
					letters[ cursor ] = alphabet.charAt( letterIndex );
					upArrow.setPosition( x + ( charWidth + gap ) * cursor - upArrow.frameWidth / 2, 58 - upArrow.frameHeight );
					downArrow.setPosition( x + ( charWidth + gap ) * cursor - downArrow.frameWidth / 2, 58 + rowOffset );
				}
				
				break;
		}
		
		// Runs after every command, so OK is re-enabled or skipped as soon as the name changes.
		this.validateName();
	}


	public final void reset()
	{
		super.reset();

		cursor = letterIndex = 0;
		for ( int i = 0; i < letters.length; i++ ) {
			if ( i == 0 ) {
				// The first slot starts as the first alphabet character and the rest as spaces,
				// which is the same character, so the name starts empty.
				letters[ i ] = alphabet.charAt( 0 );
			} else {
				letters[ i ] = ' ';
			}
			
			letterIndices[ i ] = 0;
		}
		
		int	charWidth	= BitmapFont.getInstance( -1 ).measureWidth( "W", 0 ),
			gap		= ( 100 - charWidth * letters.length ) / ( letters.length - 1 ),
			x		= 38 + charWidth / 2;
		
		upArrow.setPosition( x + ( charWidth + gap ) * cursor - upArrow.frameWidth / 2, 58 - upArrow.frameHeight );
		downArrow.setPosition( x + ( charWidth + gap ) * cursor - downArrow.frameWidth / 2, 58 + rowOffset );
		
		nameTaken	= false;
		// Names and hint text are fetched on every reset so they follow the current score store.
		existingNames	= HighScoreStore.getNames();
		hintLines	= BitmapFont.getInstance( -1 ).wrapText( 1, GameScreen2.getString( 47 ), 140 );
		this.validateName();
	}


	public static String getEnteredName()
	{
		return new String( letters ).trim();
	}


	public final boolean handleKey( int keyCode )
	{
		//give any screen stacked on top of us a chance to handle the key first
		//this is kept for redirecting (ie, a stacked screen wants to control the volume, or move the map, etc)
		boolean	handled	= false;
		// An overlay on top gets the key first; this screen only acts if that one leaves it
		// unhandled.
		if ( this.overlay != null )
			handled = overlay.handleKey( keyCode );
		
		//my own handling
		if ( !handled ) {
			if ( keyCode == 2 ) {
				//pretend like the user pushed that widget
				leftArrow.activate();
				handled = true;
			}
			if ( keyCode == 3 ) {
				rightArrow.activate();
				handled = true;
			}
			if ( keyCode == 4 ) {
				upArrow.activate();
				handled = true;
			}
			if ( keyCode == 5 ) {
				downArrow.activate();
				handled = true;
			}
		}
		
		return handled;
	}


	public final boolean handleAction( int action )
	{
		//give any screen stacked on top of us a chance to handle the key first
		//this is kept for redirecting (ie, a stacked screen wants to control the volume, or move the map, etc)
		boolean	handled	= false;
		if ( this.overlay != null )
			handled = overlay.handleAction( action );
		
		//my own handling
		if ( !handled ) {
			//the soft keys act the same as pushing their widgets
			if ( action == 1 ) {
				this.getChild( 3 ).activate();
				handled = true;
			}
			// OK through the soft key is ignored while skipped, the same rule validateName applies
			// to the widget.
			if ( action == 0 && !this.getChild( 2 ).skipped ) {
				this.getChild( 2 ).activate();
				handled = true;
			}
		}
		
		return handled;
	}
}
