import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameStage {
	
	public GameCanvas game;
	public Map3Scene levelMap3Scene;
	public CloudLayer cloudLayer;
	public Map7Scene levelMap7Scene;
	public GroundLayer groundLayer;
	public Map10Scene levelMap10Scene;
	public HudLayer hudLayer;
	
	private int accessValue;
	
	public int index;
	
	public Actor actors[];
	public Image backgroundImage;
	public Image backgroundImage2;
	public int pauseTimer;
	public int scrollX;
	public int delay;
	public boolean finished;
	public static boolean levelPaused;
	public int countdown;
	public int resultIndex;
	
	final public void updateLayer(int layerIndex) {
	switch (layerIndex) {
	case 0:
		levelMap3Scene.update();
		break;
	case 1:
		cloudLayer.update();
		break;
	case 2:
		levelMap7Scene.update();
		break;
	case 3:
		groundLayer.update();
		break;
	case 4:
		levelMap10Scene.update();
		break;
	case 5:
		hudLayer.update();
		break;
	}
	}

	/**
	 * Only this method has a result for an unknown index; the others ignore it.
	 */
	final public int getLayerState(int p) {
	    switch (p) {
	        case 0:
	            return this.levelMap3Scene.getState();
	        case 1:
	            return this.cloudLayer.getState();
	        case 2:
	            return this.levelMap7Scene.getState();
	        case 3:
	            return this.groundLayer.getState();
	        case 4:
	            return this.levelMap10Scene.getState();
	        case 5:
	            return this.hudLayer.getState();
	        default:
	            return -1;
	    }
	}

	final public void paintLayer(int layerIndex, Graphics g) {
	switch (layerIndex) {
	case 0:
		levelMap3Scene.paint(g);
		break;
	case 1:
		cloudLayer.paint(g);
		break;
	case 2:
		levelMap7Scene.paint(g);
		break;
	case 3:
		groundLayer.paint(g);
		break;
	case 4:
		levelMap10Scene.paint(g);
		break;
	case 5:
		hudLayer.paint(g);
		break;
	}
	}

	final public void setLayerValue(int layerIndex, int value) {
	switch (layerIndex) {
	case 0:
		levelMap3Scene.setValue(value);
		break;
	case 1:
		cloudLayer.setValue(value);
		break;
	case 2:
		levelMap7Scene.setValue(value);
		break;
	case 3:
		groundLayer.setValue(value);
		break;
	case 4:
		levelMap10Scene.setValue(value);
		break;
	case 5:
		hudLayer.setValue(value);
		break;
	}
	}

	/**
	 * Only index 2 forwards the value.
	 */
	final public void notifyLayer(int layerIndex, int value) {
	switch (layerIndex) {
	case 0:
		break;
	case 1:
		break;
	case 2:
		levelMap7Scene.notify(value);
		break;
	}
	}

	/**
	 * The field is left null, so no other layer call may use this index afterwards.
	 */
	final public void releaseLayer(int layerIndex) {
	switch (layerIndex) {
	case 0:
		levelMap3Scene.release();
		levelMap3Scene = null;
		break;
	case 1:
		cloudLayer.release();
		cloudLayer = null;
		break;
	case 2:
		levelMap7Scene.release();
		levelMap7Scene = null;
		break;
	case 3:
		groundLayer.release();
		groundLayer = null;
		break;
	case 4:
		levelMap10Scene.release();
		levelMap10Scene = null;
		break;
	case 5:
		hudLayer.release();
		hudLayer = null;
		break;
	}
	}

	final public void paintLayerBack(int layerIndex, Graphics g) {
		switch (layerIndex) {
		case 0:
			levelMap3Scene.paintBack(g);
			break;
		case 1:
			cloudLayer.paintBack(g);
			break;
		case 2:
			levelMap7Scene.paintBack(g);
			break;
		case 3:
			groundLayer.paintBack(g);
			break;
		case 4:
			levelMap10Scene.paintBack(g);
			break;
		case 5:
			hudLayer.paintBack(g);
			break;
		}
	}
	
    // mudar o estado do ator; se o estado for igual a zero
	// o ator fica inativo
    public final void setCellState( int cell, byte v ){
			// Setting the same state again is ignored, so setState runs only on a change.
			if( actors[cell].state == v ) return;
			actors[cell].state = v;
			if (v == 0){
				actors[cell].setState(v);
				actors[cell].active = false;
			} else {
				actors[cell].setState(v);
			}
	}

	// animação das imagens de entrada e, quando pausado, da saída para a tela de resultado
    public  final void paint(Graphics g) {		

    	//habilita o que sera desenhado na tela
    	g.setClip(0, 0, 352, 416);
    	
    	if (!finished){
    		// trocar as imagens de pausa
	    	if ( delay == 0 )
	    		scrollX += 30;
	    		else delay--;	    		
	    		// These phase checks run every frame, including frames spent counting down delay.
	    		if ( pauseTimer == 0 || pauseTimer == 2){
	    		
	    			// Drawn at x = 352 - scrollX, so 176 puts the image at the middle of the
	    			// 352-wide screen; it then holds there for 10 frames of delay.
	    			if ( scrollX >= 176 )
	    			{ scrollX = 176;
	    				pauseTimer++;
	    				delay = 10;
	    			}
	    		}
	    		else if ( pauseTimer == 1 || pauseTimer == 3 )
	    		{
	    			   			
	    			if ( scrollX >= 416 )
	    			{ scrollX = -64;
	    				pauseTimer++;
	    			}
	    		}
	    		else  {
	    			finished = true;
	    			
	    			if (GameCanvas.stageOrder[GameCanvas.stage] == 0) {
	    				this.levelMap3Scene.tempVolume = true;
	    			    this.setCellState(0, (byte)2);
	    			    
	    				}
	    		}
	    		if(pauseTimer < 2){
	    		    // Shift binds looser than subtraction, so this is (416 - height) >> 1 and
	    		    // centres the image vertically; a 96-pixel image gives 160.
	    		    g.drawImage(backgroundImage, 352 - scrollX, 416 - backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER );
	    		}else if(pauseTimer < 4){		    
	    			g.drawImage(backgroundImage2, 352 - scrollX, 416 - backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER );
	    		}
	    	}else {
	    		if( levelPaused) {
	    			if ( delay == 0 )
	    				countdown += 30;
	    				else delay--;
	    		
		    		if ( pauseTimer == 4 )
		    		{
		    			// Same slide as the entry, but on countdown, and it only runs while
		    			// levelPaused is set.
		    			if ( countdown >= 176 )
		    			{ countdown = 176;
		    				pauseTimer++;
		    				delay = 10;
		    			}
		    		}
		    		else if ( pauseTimer == 5)
		    		{
		    			if ( countdown >= 448 )
		    			{
		    				pauseTimer++;
	    					
		    			}
		    		}
		    		else  {
	    					GameCanvas.menu = null;
	    					GameCanvas.menu = new MenuScreen(game);
	    					game.optionIndex = 0;
	    					MenuScreen.menuIndex = 0;
	
	    					// Stays 0 unless the score strictly beats column 0, 1 or 4 of this
	    					// stage's slot scores; stage ids above 9 use results 1 to 3, the
	    					// others 4 to 6.
	    					resultIndex = 0;
	    					//tela de resultado
	    					if( GameCanvas.totalScore > game.slotScores[GameCanvas.stageOrder[GameCanvas.stage]][0]){
	    						if( GameCanvas.stageOrder[GameCanvas.stage] > 9)
	    							resultIndex = 1;
	    						else 
	    							resultIndex = 4;
	    					}
	    					else if( GameCanvas.totalScore > game.slotScores[GameCanvas.stageOrder[GameCanvas.stage]][1]){
	    						if( GameCanvas.stageOrder[GameCanvas.stage] > 9)
	    							resultIndex = 2;
	    						else 
	    							resultIndex = 5;
	    						
	    						}
	    					else if( GameCanvas.totalScore > game.slotScores[GameCanvas.stageOrder[GameCanvas.stage]][4]){
	    						
	    						if( GameCanvas.stageOrder[GameCanvas.stage] > 9)
	    							resultIndex = 3;
	    						else 
	    							resultIndex = 6;
	    					}
	
	    					GameCanvas.nextState = -22;
	    				
	    				
		    		}
	    			
	    			
	    			
	    		}
	    			   		
	    	}
	    	
    }
	
	
}
