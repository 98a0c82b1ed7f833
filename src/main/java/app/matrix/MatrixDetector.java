package app.matrix;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.WhiteRectangleDetector;

/**
 * Locates a rectangular matrix code in a BitMatrix from three corners found by the scanner,
 * estimates the fourth, and resamples the area into a module grid.
 */
public final class MatrixDetector {

  private final BitMatrix image;
  private final WhiteRectangleDetector scanner;

  public MatrixDetector(BitMatrix image) throws NotFoundException {
    this.image = image;
    scanner = new WhiteRectangleDetector(image);
  }

  /**
   * Estimates the fourth corner from the other three. Two candidates are derived from the opposite sides; if both
   * lie inside the image, the one with more transitions to the points sampled along those sides is returned.
   *
   * @param cornerPoints array of corner points, the fourth one being a rough guess
   * @return the estimated fourth corner, or null if neither candidate lies inside the image
   */
  private ResultPoint findFourthCorner(ResultPoint[] cornerPoints) {
    ResultPoint pointA;
    ResultPoint pointB;
    ResultPoint pointC;
    int transAB;

    ResultPoint maybeFourthCorner;
    ResultPoint candidate1;
    ResultPoint candidate2;

    int lengthA;
    int lengthB;

    ResultPoint pointE;
    ResultPoint pointF;

    pointA = cornerPoints[0];
    pointB = cornerPoints[1];
    pointC = cornerPoints[2];
    maybeFourthCorner = cornerPoints[3];

    transAB = countTransitions(pointA, maybeFourthCorner);

    // + binds tighter than <<, so this is (transitions + 1) * 4; 3 transitions give 16, which puts
    // the sample 1/17 of the way along the edge.
    lengthA = countTransitions(pointB, maybeFourthCorner) + 1 << 2;

    lengthB = transAB + 1 << 2;

    // Points sampled near B along the edges towards A and C
    pointE = sampleAlongEdge(pointA, pointB, lengthA);
    pointF = sampleAlongEdge(pointC, pointB, lengthB);

    // Transitions from the two samples near B to the guess estimate how many modules the guess is
    // off along each side.
    transAB = countTransitions(pointE, maybeFourthCorner);
    lengthA = countTransitions(pointF, maybeFourthCorner);

    lengthB = transAB + 1;
    // Shifts the guess parallel to BC by that edge's length divided by the transition count plus
    // one; the +1 keeps the divisor at least 1.
    candidate1 = new ResultPoint(maybeFourthCorner.getX() + (pointC.getX() - pointB.getX()) / lengthB, maybeFourthCorner.getY()
        + (pointC.getY() - pointB.getY()) / lengthB);

    lengthB = lengthA + 1;
    candidate2 = new ResultPoint(maybeFourthCorner.getX() + (pointA.getX() - pointB.getX()) / lengthB, maybeFourthCorner.getY()
        + (pointA.getY() - pointB.getY()) / lengthB);

    // A candidate outside the image is dropped; if both are outside, null makes detect() fail.
    if (!isInside(candidate1)) {
      if (isInside(candidate2)) {
        maybeFourthCorner = candidate2;
      } else {
        return null;
      }
    } else if (!isInside(candidate2)) {
      maybeFourthCorner = candidate1;
    } else {
      transAB = countTransitions(pointE, candidate1);
      lengthA = countTransitions(pointF, candidate1);
      lengthB = countTransitions(pointE, candidate2) + countTransitions(pointF, candidate2);
      // On a tie, candidate2 is kept.
      if (transAB + lengthA > lengthB) {
        maybeFourthCorner = candidate1;
      } else {
        maybeFourthCorner = candidate2;
      }
    }

    return maybeFourthCorner;
  }

  /**
   * Rotates the four corner points so that the side with the fewest colour transitions lies between the
   * second and the third point.
   *
   * @param patternArray array of four corner points
   * @return reorderedCorners the rotated corner points
   */
  private ResultPoint[] orderCorners(ResultPoint[] patternArray) {
    ResultPoint pointA = patternArray[0];
    ResultPoint pointB = patternArray[1];
    ResultPoint pointD = patternArray[3];
    ResultPoint pointC = patternArray[2];

    int distAB = countTransitions(pointA, pointB);
    int distBD = countTransitions(pointB, pointD);
    int distDC = countTransitions(pointD, pointC);
    int distCA = countTransitions(pointC, pointA);

    // Possible orders
    ResultPoint[] rO1 = {pointC, pointA, pointB, pointD};
    ResultPoint[] rO2 = {pointA, pointB, pointD, pointC};
    ResultPoint[] rO3 = {pointB, pointD, pointC, pointA};
    ResultPoint[] rO4 = {pointD, pointC, pointA, pointB};

    // The default keeps AB as the quietest side; the strict > comparisons let earlier sides win
    // ties.
    ResultPoint[] reorderedCorners = rO1;

    int minTrans = distAB;

    if (minTrans > distBD) {
      minTrans = distBD;
      reorderedCorners = rO2;
    }

    if (minTrans > distDC) {
      minTrans = distDC;
      reorderedCorners = rO3;
    }

    if (minTrans > distCA) {
      reorderedCorners = rO4;
    }

    return reorderedCorners;
  }

  /**
   * Keeps the order of the corner points or rotates it by one, depending on which end of the edge BC has fewer
   * transitions to its neighbouring corner.
   *
   * @param patternsArray array of four corner points
   * @return the same array, possibly rotated by one
   */
  private ResultPoint[] chooseRotation(ResultPoint[] patternsArray) {

    ResultPoint pointA = patternsArray[0];
    ResultPoint pointB = patternsArray[1];
    ResultPoint pointC = patternsArray[2];
    ResultPoint pointD = patternsArray[3];

    // Transitions between pointA and pointD
    int offsetDistance = countTransitions(pointA, pointD);
    // Same (n + 1) * 4 step count as in findFourthCorner.
    int offset = offsetDistance + 1 << 2;

    // Sample near both ends of the edge BC
    ResultPoint point1 = sampleAlongEdge(pointB, pointC, offset);
    ResultPoint point2 = sampleAlongEdge(pointC, pointB, offset);

    int leftTransitions = countTransitions(point1, pointA);
    int rightTransitions = countTransitions(point2, pointD);

    // The input array is overwritten in place; a tie rotates it.
    if (leftTransitions < rightTransitions) {
      patternsArray[0] = pointA;
      patternsArray[1] = pointB;
      patternsArray[2] = pointC;
      patternsArray[3] = pointD;
    } else {
      patternsArray[0] = pointB;
      patternsArray[1] = pointC;
      patternsArray[2] = pointD;
      patternsArray[3] = pointA;
    }

    return patternsArray;
  }

  /**
   * Determines if the point is within the image area
   *
   * @param point
   * @return false if point is outside of the image
   */
  private boolean isInside(ResultPoint point) {

    // Check that point lies within the image area

    return point.getX() >= 0.0f && point.getX() < image.getWidth()
        && point.getY() > 0.0f && point.getY() < image.getHeight();
  }

  /**
   * Moves the point one unit away from the centre on each axis.
   *
   * @param point
   * @param cx    centre x value
   * @param cy    centre y value
   * @return the moved point
   */
  private static ResultPoint expandPoint(ResultPoint point, float cx, float cy) {
    float x = point.getX();
    float y = point.getY();
    // Expand the point relative to the center
    if (x < cx) {
      x--;
    } else {
      x++;
    }
    if (y < cy) {
      y--;
    } else {
      y++;
    }
    return new ResultPoint(x, y);
  }

  /**
   * Samples the image inside the four given points into a BitMatrix of the given size.
   *
   * @param image      the image to sample
   * @param pA         first corner
   * @param pB         second corner
   * @param pC         third corner
   * @param pD         fourth corner
   * @param gridWidth  width of the new BitMatrix
   * @param gridHeight height of the new BitMatrix
   * @return BitMatrix the sampled grid
   */
  private static BitMatrix sampleGrid(BitMatrix image,
                                    ResultPoint pA,
                                    ResultPoint pB,
                                    ResultPoint pC,
                                    ResultPoint pD,
                                    int gridWidth,
                                    int gridHeight) throws NotFoundException {
    GridSampler sampler = GridSampler.getInstance();

    // Maps module centres, inset half a module from each grid edge, onto the image quad; the image
    // corners go in as A, D, C, B to match grid corners (0,0), (w,0), (w,h), (0,h).
    return sampler.sampleGrid(image,
        gridWidth,
        gridHeight,
        + 0.5f,
        + 0.5f,
        gridWidth - 0.5f,
        + 0.5f,
        gridWidth - 0.5f,
        gridHeight - 0.5f,
        + 0.5f,
        gridHeight - 0.5f,
        pA.getX(),
        pA.getY(),
        pD.getX(),
        pD.getY(),
        pC.getX(),
        pC.getY(),
        pB.getX(),
        pB.getY());

  }

  /**
   * Returns the point that lies 1 / (solutions + 1) of the way from point1 towards point2.
   *
   * @param point1 - x,y coordinate of point 1
   * @param point2 - x,y coordinate of point 2
   * @param solutions  - number of steps between the 2 points, minus one
   * 
   * @return solutionPoint - the point along the line in question
   */
  private static ResultPoint sampleAlongEdge(ResultPoint point1, ResultPoint point2, int solutions) {

    float SlopeX = point2.getX() - point1.getX();
    // Every caller passes at least 4, so the divisor is at least 5.
    float SlopeY = (point2.getY() - point1.getY()) / (solutions + 1);

    float SolutionIntervalX = SlopeX / (solutions + 1);

    float solutionPointX = point1.getX() + SolutionIntervalX;
    float solutionPointY = point1.getY() + SlopeY;
    ResultPoint solutionPoint = new ResultPoint(solutionPointX, solutionPointY);
    return solutionPoint;
  }

  /**
   * Moves the four corners outward and towards the centres of the edge modules.
   *
   * @param patternArray - an array of four corner points
   * @return the adjusted corner points
   */
  private ResultPoint[] refineCorners(ResultPoint[] patternArray) {

    ResultPoint pointA = patternArray[0];
    ResultPoint pointB = patternArray[1];
    ResultPoint pointC = patternArray[2];
    ResultPoint pointD = patternArray[3];

    int lengthB = countTransitions(pointA, pointD) + 1;

    // Estimate points near B along BA and BC
    int offsetBA = countTransitions(pointC, pointD) + 1 << 2;
    int offsetBC = lengthB << 2;

    ResultPoint modulesOnBA = sampleAlongEdge(pointA, pointB, offsetBA);
    ResultPoint modulesOnBC = sampleAlongEdge(pointC, pointB, offsetBC);

    int modulesOnLineBAX = countTransitions(modulesOnBA, pointD) + 1;
    int modulesOnLineBCY = countTransitions(modulesOnBC, pointD) + 1;

    // Round odd counts up to the next even number

    modulesOnLineBAX = ((modulesOnLineBAX & 0x01) == 1) ? modulesOnLineBAX + 1 : modulesOnLineBAX;
    modulesOnLineBCY = ((modulesOnLineBCY & 0x01) == 1) ? modulesOnLineBCY + 1 : modulesOnLineBCY;

    // Average of the four corners
    float cx = (pointA.getX() + pointB.getX() + pointC.getX() + pointD.getX()) / 4.0f;
    float cy = (pointA.getY() + pointB.getY() + pointC.getY() + pointD.getY()) / 4.0f;

    // Corners move one pixel outward before being nudged along the edges.
    pointA = expandPoint(pointA, cx, cy);
    pointB = expandPoint(pointB, cx, cy);
    pointC = expandPoint(pointC, cx, cy);
    pointD = expandPoint(pointD, cx, cy);

    // With a count of 8 the offset is 32, so each step covers 1/33 of the edge it follows.
    offsetBA = modulesOnLineBCY << 2;
    offsetBC = modulesOnLineBAX << 2;

    ResultPoint pAB = sampleAlongEdge(pointA, pointB, offsetBA);
    ResultPoint pointAD = sampleAlongEdge(pAB, pointD, offsetBC);

    ResultPoint temp = sampleAlongEdge(pointB, pointA, offsetBA);
    ResultPoint pointCB = sampleAlongEdge(temp, pointC, offsetBC);

    temp = sampleAlongEdge(pointC, pointD, offsetBA);
    ResultPoint pointBD = sampleAlongEdge(temp, pointB, offsetBC);

    temp = sampleAlongEdge(pointD, pointC, offsetBA);
    ResultPoint pointBA = sampleAlongEdge(temp, pointA, offsetBC);

    // Each result slot is still derived from the corner with the same index.
    ResultPoint[] tmp = {pointAD, pointCB, pointBD, pointBA};

    return tmp;
  }

  /**
   * Counts the colour changes in the image along the line from one point to the other (Bresenham).
   *
   * @param pointA is the start x,y coordinate
   * @param pointF is the end x,y coordinate
   * @return the number of transitions between the two points
   */
  private int countTransitions(ResultPoint pointA, ResultPoint pointF) {
    int x = (int) pointA.getX();
    int y = (int) pointA.getY();

    int pointFX = (int) pointF.getX();
    int pointFY = (int) pointF.getY();

    // Steep lines swap axes so the loop always steps along the longer axis.
    boolean scan = Math.abs(pointFY - y) > Math.abs(pointFX - x);

    if (scan) {
      int tmp = x;
      x = y;
      y = tmp;
      tmp = pointFX;
      pointFX = pointFY;
      pointFY = tmp;
    }

    int dx = Math.abs(pointFX - x);
    int dy = Math.abs(pointFY - y);
    // Starting the error at -dx/2 rounds each step to the nearest row.
    int error = -dx / 2;

    int ystep = y < pointFY ? 1 : -1;
    int xstep = x < pointFX ? 1 : -1;
    int transitions = 0;

    // The swap is undone for every pixel read, so the image is always indexed as (x, y).
    boolean black = image.get(scan ? y : x, scan ? x : y);

    // The end pixel itself is never read.
    for (; x != pointFX; x += xstep) {
      boolean nextPixel = image.get(scan ? y : x, scan ? x : y);
      if (nextPixel != black) {
        transitions++;
        black = nextPixel;
      }
      error += dy;
      if (error > 0) {
        // Stops once the minor axis has reached the end row.
        if (y == pointFY) {
          break;
        }
        y += ystep;
        error -= dx;
      }
    }

    return transitions;
  }

  /**
   * Detects a BitMatrix in a barcode image
   *
   * @return Detection results containing the sampled BitMatrix and the four corner points
   * @throws NotFoundException if no fourth corner could be found
   */
  public DetectorResult detect() throws NotFoundException {
    // Ordering and rotation must come first: findFourthCorner and refineCorners rely on index 1
    // being the corner between the two known sides.
    ResultPoint[] corners = orderCorners(scanner.detect());
    corners = chooseRotation(corners);

    corners[3] = findFourthCorner(corners);
    if (corners[3] == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    // Refine the corner positions
    corners = refineCorners(corners);

    ResultPoint pointA = corners[0];
    ResultPoint pointB = corners[1];
    ResultPoint pointC = corners[2];
    ResultPoint corner = corners[3];

    // Count the modules along the two sides that meet at the last corner
    int dimensionSide = countTransitions(pointA, corner) + 1;
    int dimensionTop = countTransitions(pointC, corner) + 1;

    // Round the dimensions up to even numbers
    if ((dimensionSide & 0x01) == 1) {
      dimensionSide++;
    }
    if ((dimensionTop & 0x01) == 1) {
      dimensionTop++;
    }

    // Treat the grid as square when the sides differ by less than 7:4
    if ((dimensionSide * 4 < dimensionTop * 7) &&
        (dimensionTop * 4 < dimensionSide * 7)) {
      dimensionSide = Math.max(dimensionSide, dimensionTop);
      dimensionTop = dimensionSide;
    }

    BitMatrix bits = sampleGrid(image, pointA, pointB, pointC, corner, dimensionSide, dimensionTop);
    return new DetectorResult(bits, new ResultPoint[]{pointA, pointB, pointC, corner});
  }
}
