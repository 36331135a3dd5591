/*
 * Translates a numeric key code into a small action code: each negative code from -1 to -8 has its
 * own action, and a few positive codes share actions 0 and 1.
 */
package game;

public final class KeyMapper2 extends KeyBase
{
    public final char mapKey(int keyCode)
    {
        char action;
        switch (keyCode)
        {
            case -1:
                action = 5;
                break;

            case -2:
                action = 6;
                break;

            case -3:
                action = 3;
                break;

            case -4:
                action = 4;
                break;

            case -5:
                action = 2;
                break;

            case -6:
            case 113:
            case 119:
                action = 0;
                break;

            case -7:
            case 111:
            case 112:
                action = 1;
                break;

            case -8:
                action = 9;
                break;

            // Any code not listed, including 0, gives action 8.
            default:
                action = 8;
        }
        return action;
    }
}
