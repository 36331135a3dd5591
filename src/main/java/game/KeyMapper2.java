package game;

public final class KeyMapper2 extends KeyBase
{
    /**
     * Maps raw key codes to game actions; negative codes are soft and direction keys, 113/119 and
     * 111/112 character codes also reach actions 0 and 1, and anything else gives 8.
     */
    public final char mapKey(int i)
    {
        char key;
        switch (i)
        {
            case -1:
                key = 5;
                break;

            case -2:
                key = 6;
                break;

            case -3:
                key = 3;
                break;

            case -4:
                key = 4;
                break;

            case -5:
                key = 2;
                break;

            case -6:
            case 113:
            case 119:
                key = 0;
                break;

            case -7:
            case 111:
            case 112:
                key = 1;
                break;

            case -8:
                key = 9;
                break;

            default:
                key = 8;
        }
        return key;
    }
}
