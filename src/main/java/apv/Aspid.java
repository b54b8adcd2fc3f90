package apv;

import java.awt.geom.Point2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import robocode.AdvancedRobot;
import robocode.DeathEvent;
import robocode.RobocodeFileOutputStream;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;

public class Aspid extends AdvancedRobot
{
  static final double epsilon = 0.05;// Порог совпадения шаблонов

  static final int embed = 1;
  static final int delay = 1;
  static double lastHeading; // Направление движения врага на предыдущем шаге

  static int time; // Время полета пули до противника
  static int index; // Текущий шаг
  static double[] enemyVelocities = null; // Составляем список скоростей врага
  static double[] enemyHeadings = null; // Составляем список направлений врага

  static int[] matchIndices = new int[25000]; // Найденные положения
  static int matchCount; // Количество найденных положений
  static double power;
  static double enemyDistance;
  static double targetBearing;
  static String botClass;


  public void run() {
    setAdjustRadarForGunTurn(true);
    setAdjustGunForRobotTurn(true);

    double bestX = 2; // Лучшие координаты для нового маневра
    double bestY = 2;
    double bestF = Math.PI; // Функция поиска маневра
    double lastT = 2; // Время с последнего маневра
    double bestT = Math.PI; // Время следующего маневра
    power = 2; // Сила пули
    while (true) {
      double x = getX();
      double y = getY();
      if ((lastT+=1)>=bestT) { // Пора начинать новый маневр
        double direction = 1;
        bestF = bestT = normalRelativeAngle(Math.atan2((bestX-x), (bestY-y)) - getHeadingRadians());
		double foldedTurn;
		// atan(tan(t)) folds t into (-π/2, π/2). When it differs, the point is more than 90° off
		// the heading, so the robot turns the short way and drives backwards. For example, t = 2.5
		// gives about -0.64, driven in reverse.
		if ((foldedTurn = Math.atan(Math.tan(bestT)) )!=bestT) {// Если изменение угла движения на угол больше 90* от цели - разворот
          direction = -1;
          bestT = foldedTurn;
        }
        setTurnRightRadians(bestT);
        setAhead(direction*Point2D.distance(bestX, bestY, x, y));
        bestF = bestT = Double.POSITIVE_INFINITY; // Сбрасываем оценку, время следующего маневра зависит от расстояния до врага
        lastT = 0;
      }
      else
      {
        x = newpos(getBattleFieldWidth()); // Берем случайную точку-кандидата
        y = newpos(getBattleFieldHeight());
        double candidateBearing = Math.atan2(x - getX(), y - getY()); // Направление на точку-кандидата
        double candidateScore = 2*scoring(targetBearing - candidateBearing)
            + scoring(getHeadingRadians() - candidateBearing);
        if (candidateScore<bestF) { // Лучше всего движение поперек направления на врага и текущего курса
          bestX = x;
          bestY = y;
          bestF = candidateScore;
        }
      }
      // The interval between maneuvers is capped at distance/17 ticks, for example 20 ticks at 340
      // px.
      bestT = Math.min(bestT, enemyDistance/17);
      if (getRadarTurnRemainingRadians() == 0.0) {setTurnRadarRightRadians( Double.POSITIVE_INFINITY);}
      execute();
    }
  }
  public void onScannedRobot(ScannedRobotEvent e)
  {
    botClass = getBotClass(e.getName());
    if (enemyVelocities == null){
      enemyVelocities = new double[25000];
      enemyHeadings = new double[25000];
      double[][] saved = (double[][]) readCompressedObject(botClass, this);
      if (saved!=null)
      {
        System.arraycopy(saved[0], 0, enemyVelocities, 0, 3000);
        System.arraycopy(saved[1], 0, enemyHeadings, 0, 3000);
        // The next scan overwrites the last saved slot and then continues after it.
        index = 2999;
      }
    }
	// Чтобы радар был нацелен на врага, надо прирастить его на сумму угла между текущим направлением радара и целью 
    setTurnRadarRightRadians(1.9* normalRelativeAngle((targetBearing = e.getBearingRadians() + getHeadingRadians()) - getRadarHeadingRadians())) ;
    // The change in heading per scan is stored, not the absolute heading.
    enemyHeadings[index] = normalRelativeAngle(e.getHeadingRadians() - lastHeading); // Записываем изменение напраления противника
    lastHeading = e.getHeadingRadians(); // Новое значение направления противника
    enemyVelocities[index] = e.getVelocity(); // Записываем скорость
    enemyDistance = e.getDistance(); // Вычисляем расстояние до противника
    // At power 3 the bullet moves 11 px per tick, so 440 px takes 40 ticks.
    time = (int) (enemyDistance / (20 - 3*power)); // Вычисляем сколько времени пуля будет идти до противника
    setTurnGunRightRadians(normalRelativeAngle(iterativepatternfit() - getGunHeadingRadians()));
    if (getEnergy()>power+0.1){ // Если хватает энергии, то стреляем
      setFire(power);
      power = 3;
    }
    if (getEnergy()<=3){power = 0.2;}
    // Indices wrap at 24900, 100 slots before the array end.
    index = ++index % 24900; // Кольцевой буфер истории
  }

  // Поиск похожих отрезков в истории движения врага
  public double iterativepatternfit(){
    matchCount = 0; // Обнуляем число найденных значений
    // Candidates start distance/5 ticks back, so each one has a recorded future longer than the
    // bullet flight. At 400 px that is index-80, against about 36 ticks of flight at power 3.
    for (int h = (int) (index - enemyDistance/5); h >= Math.max(1, index - 5000); h--)
      matchIndices[matchCount++] = h;
    int bestMatch = 0, depth = 0, survivors = 0;
    // Each pass compares one step further back, with accDelay = depth, and keeps only candidates
    // scoring under epsilon. When none survive, survivors holds the count before that pass and
    // bestMatch holds that pass's best match.
    while (matchCount > 0)
    {
      survivors = matchCount;
      bestMatch = fitpattern(embed, delay, depth);
      depth++;
    }
    if (survivors == 0) // Если совпадений не нашли, то просто стреляем в цель
      return targetBearing;
    else if (depth-1 == 0)
      return predictbearing(bestMatch,power);
    else
    {
      ArrayList<Double> bearings = new ArrayList<Double>();
      for (int h = 0; h < survivors; h++){
        bearings.add(predictbearing(matchIndices[h],power));
      }
      Collections.sort(bearings); // Сортируем
      double maxval = 0;
      int maxcount = 0;
      int h = 0;
      while (h < bearings.size()){
        int count = 0;
        Double curval = bearings.get(h);
        // Sorted bearings are grouped in 0.09 rad windows from each group's first value. Adding
        // 0.045 aims at the middle of the largest window.
        while ((h < bearings.size()) && (bearings.get(h) <= curval+0.09)){
          count++;
          h++;
        }
        if (count > maxcount){
          maxcount = count;
          maxval = curval;
        }
      }
      return maxval + 0.045;
    }
  }

  public int fitpattern(int length, int spacing, int accDelay){
    int newCount = 0;
    int match = -1;
    double match_score = Double.POSITIVE_INFINITY;
    for (int i = 0; i < matchCount; i++){
      double score = 0;
      // Scoring stops once it exceeds the best so far. A step before the start of the history scores
      // infinity, so that candidate cannot pass epsilon.
      for (int j = length - 1; ((j >= 0) && (score <= match_score)); j--){
        int oldIndex = matchIndices[i] - accDelay - j * spacing;
        int newIndex = index       - accDelay - j * spacing;
        if (oldIndex >= 0) {
          score += Math.pow(enemyVelocities[newIndex] - enemyVelocities[oldIndex],2)/8
              + Math.pow(enemyHeadings[newIndex] - enemyHeadings[oldIndex],2)/0.17;
        }
        else
          score += Double.POSITIVE_INFINITY;
      }
      if (score < epsilon)
        matchIndices[newCount++] = matchIndices[i];
      if (score <= match_score){
        match = matchIndices[i];
        match_score = score;
      }
    }
    matchCount = newCount;
    return match;
  }

  public double predictbearing(int match, double power){
    // Вычислим текущее положение противника
    double x = Math.sin(targetBearing) * enemyDistance;
    double y = Math.cos(targetBearing) * enemyDistance;
    // If the current and recorded velocities have opposite signs, the replayed path is flipped by
    // π.
    double ah = lastHeading + ((enemyVelocities[index]*enemyVelocities[match] < 0) ? Math.PI : 0);
    // Coordinates are relative to this robot. The loop runs until the bullet, at 20-3·power px per
    // tick, covers the predicted distance.
    for (int time = 2; ((time * (20 - 3*power)) < Point2D.distance(0, 0, x, y)) ; time++)
    {
      x += Math.sin(ah) * enemyVelocities[match + 1 + time];
      y += Math.cos(ah) * enemyVelocities[match + 1 + time];
      ah += enemyHeadings[match + 1 + time];
    }
    return Math.atan2(x, y);
  }

  // Вспомогательные функции
  // Нормализуем угол от -PI до +PI
  private final double normalRelativeAngle(double a)  {return ((a  + 5*Math.PI )  % (Math.PI *2))-Math.PI ;}


  /**
   * This is 0 when the angle is perpendicular and π/2 when the angle is parallel.
   */
  private final double scoring(double angle) {return Math.abs(Math.abs(normalRelativeAngle(angle))-Math.PI*0.5);}


  /**
   * This keeps a 100 px wall margin, for example 100..700 on an 800 px field.
   */
  private final double newpos(double len) {return 100+Math.random()*(len-200);}// Выдаем случайное значение из диапазона допустимых значений


  private final String getBotClass(String name){ //Ищем класс робота по его имени
    String result = name;
    int spaceIndex = name.indexOf(" ");
    if (spaceIndex >= 0)
      result = name.substring(0, spaceIndex);
    return result;
  }
  // Историю врага сохраняем только в последнем раунде
  public void onDeath(DeathEvent e)
  {
    onWin(null);
  }
  public void onWin(WinEvent e)
  {
    // The history is saved only in the last round, and only once more than 3000 entries exist.
    if ((getRoundNum() == getNumRounds()-1) && (index >  3000))
    {
      double[][] history = new double[2][3000];
      System.arraycopy(enemyVelocities,index - 3001,history[0],0,3000);
      System.arraycopy(enemyHeadings,index - 3001,history[1],0,3000);
      writeObject(history,botClass, this);
    }
  }
  public static Object readCompressedObject(String filename, AdvancedRobot r) {
    // Any failure returns null, and the history then starts empty.
    try (ZipInputStream zipin = new ZipInputStream(new FileInputStream(r.getDataFile(filename + ".zip")))) {
      zipin.getNextEntry();
      ObjectInputStream objIn = new ObjectInputStream(zipin);
      Object obj = objIn.readObject();
      objIn.close();
      return obj;
    } catch (Exception e) {
     }
    return null;
  }
  public static void writeObject(Object data, String filename, AdvancedRobot r) {
    try (ZipOutputStream zipout = new ZipOutputStream(new RobocodeFileOutputStream(r.getDataFile(filename + ".zip")))) {
      zipout.setLevel(9);
      zipout.putNextEntry(new ZipEntry(filename));
      ObjectOutputStream out = new ObjectOutputStream(zipout);
      out.writeObject(data);
      out.flush();
      zipout.closeEntry();
      out.close();
    } catch (IOException e) {
    }
  }
}
