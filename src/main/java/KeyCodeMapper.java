/**
 * Turns raw device key codes into the game's key numbers. The listed negative codes give fixed
 * values, while centre and '5' depend on GameCanvas.state. Any other code passes through
 * unchanged.
 */
public final class KeyCodeMapper
{
    public KeyCodeMapper()
    {
    }

    public static int mapKeyCode(int keyCode)
    {
            switch(keyCode)
            {
            case -7:
            {
                    return 3;
            }
            case -6:
            {
                    return 10;
            }
            case -2:                
            {
                    return 8;
            }
            case -1:
            {
                    return 2;
            }
            case -4:
            {
                    return 6;
            }
            case -3:
            {
                    return 4;
            }
            case 53: // '5'
            case -5:
                    // Centre and fire give 5 only in states -5 and -16; any other
                    // time they give 10, the select code.
                    if(((GameCanvas.state == -5)) || (GameCanvas.state == -16))
                            return 5;
                    else
                            return 10;
            // Unlisted codes come back as they are, so the digit key '2' gives 50, not the 2 that
            // -1 gives.
            default:
                    return keyCode;
            }
    }
}
