/**
 * Translates device key codes into the codes the game handles: negative codes map to small fixed
 * values, listed positive codes pass through unchanged, and anything unlisted is also returned
 * unchanged, so every input yields a value.
 */
public final class KeyMapper{
	public static int mapKeyCode( int keyCode )
    {
        switch( keyCode )
        {
            case    -7    :   return 3;
            case    -6    :   return 10;
            case    -5    :
            case    53    :
                // Both -5 and 53 give 5 only while GameCanvas.state is -5 or -16; in every other
                // state they give 10.
                if( GameCanvas.state != -5 &&
                    GameCanvas.state != -16 )
                {
                    return 10;
                }
                return 5;
            case    -4    :   return 6;
            case    -3    :   return 4;
            case    -2    :   return 8;
            case    -1    :   return 2;
            case    35    :   return 35;
            case    42    :   return 42;
            case    50    :   return 50;
            case    52    :   return 52;
            case    54    :   return 54;
            case    56    :   return 56;
            default:    
                return keyCode;
        }
    }

    public static int mapSoftKey( int softKey )
    {
        if( softKey == 0x01 )
            return 0;
        else if( softKey == 0x02 )
            return 1;
        
        // Any soft key other than 1 or 2 yields 100.
        return 100;
    }
   
}
