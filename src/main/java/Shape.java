/**
 * Points in 12-bit fixed point: getX/getY are the unrotated points, getOutX/getOutY the same-length
 * arrays that receive the rotated copy.
 */
public interface Shape {

    int getCount();

    int[] getX();

    int[] getY();

    int[] getOutX();

    int[] getOutY();
}
