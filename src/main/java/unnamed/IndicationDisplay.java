/*
 * Display of camera indications: distance, average speed, camera visibility and sign animation.
 */
package unnamed;

public interface IndicationDisplay
{
    void showDistance(double distance);

    void showAvgSpeed(double avgSpeed);

    void updateDistance(double distance);

    void updateAvgSpeed(double avgSpeed);

    void hideCamera();

    void startSignsAnimation();

    void stopSignsAnimation();
}
